/*
 * Turns a raw download error into one of a fixed set of German messages. Known friendly texts pass
 * through unchanged, and network failures become a hint to reconnect and resume. Everything else
 * becomes a generic retry hint.
 */
package de.brirolio.app;

import java.util.Set;

/** Maps raw download error messages to user-facing text. */
final class DownloadErrorText {
  private static final String PREFIX = "Download unterbrochen: ";
  private static final String CONNECTION =
      "Verbindung zum NAS unterbrochen. Prüfe WLAN oder VPN und tippe auf „Fortsetzen“.";
  private static final String UNKNOWN =
      "Download unterbrochen. Bitte versuche es mit „Fortsetzen“ erneut.";
  private static final Set<String> FRIENDLY = Set.of(
      "Download pausiert.",
      "Die lokale Datei fehlt. Bitte erneut herunterladen.",
      "Download konnte nicht starten. App öffnen und erneut versuchen.",
      "Die Quelldatei ist leer.",
      "Unvollständiger Download konnte nicht ersetzt werden.",
      "Nicht genügend freier Speicher auf diesem Gerät.",
      "Speicher voll. Download pausiert.",
      "Die Quelldatei wurde verändert. Bitte den Download erneut starten.",
      "Download konnte nicht abgeschlossen werden.",
      "NAS nicht erreichbar. Vollständigen Freigabepfad und Verbindung im WLAN "
          + "oder über WireGuard prüfen.",
      "NAS-Anmeldung abgelehnt. Bitte als Admin unter Medienquellen → "
          + "NAS-Anmeldung Benutzername, Passwort und Leserechte prüfen.",
      "Die NAS-Freigabe wurde nicht gefunden. Bitte als Admin unter "
          + "Medienquellen → NAS-Anmeldung den Freigabenamen prüfen.");

  static String display(String raw) {
    // Null or blank input yields an empty string rather than the generic message.
    if (raw == null || raw.isBlank()) return "";
    String message = raw.trim();
    if (message.startsWith(PREFIX)) {
      // Stripping the prefix lets prefixed friendly texts match: "Download unterbrochen: Download
      // pausiert." returns "Download pausiert.".
      message = message.substring(PREFIX.length()).trim();
    }
    if (FRIENDLY.contains(message)) return message;
    // Exception names match anywhere in the text, so "java.net.UnknownHostException: nas" maps to
    // the connection message.
    if (message.equals("NAS-Verbindung unterbrochen. Du kannst den Download fortsetzen.")
        || message.contains("SocketException")
        || message.contains("SocketTimeoutException")
        || message.contains("TransportException")
        || message.contains("UnknownHostException")
        || message.contains("ClosedChannelException")) {
      return CONNECTION;
    }
    return UNKNOWN;
  }
}
