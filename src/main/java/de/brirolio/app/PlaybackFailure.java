/*
 * Turns a playback exception into a JSON error with a code and a German message by walking its
 * cause chain from the outermost cause inward. The first SMB status in the missing, rejected,
 * access-denied or bad-network-name groups returns at once. Otherwise, an unavailable SMB status
 * or a socket, timeout, unknown-host or transport exception anywhere in the chain gives
 * nas_unavailable, and anything else gives playback_failed.
 */
package de.brirolio.app;

import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.protocol.transport.TransportException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;

final class PlaybackFailure {
  static JSONObject response(Throwable failure) {
    var missing = Set.of(
        "STATUS_OBJECT_NAME_NOT_FOUND", "STATUS_OBJECT_PATH_NOT_FOUND", "STATUS_NO_SUCH_FILE");
    var rejected = Set.of(
        "STATUS_LOGON_FAILURE", "STATUS_WRONG_PASSWORD", "STATUS_PASSWORD_EXPIRED",
        "STATUS_PASSWORD_MUST_CHANGE", "STATUS_ACCOUNT_DISABLED", "STATUS_ACCOUNT_EXPIRED",
        "STATUS_ACCOUNT_LOCKED_OUT", "STATUS_NO_SUCH_USER");
    var unavailable = Set.of(
        "STATUS_NETWORK_NAME_DELETED", "STATUS_CONNECTION_DISCONNECTED", "STATUS_IO_TIMEOUT",
        "STATUS_CONNECTION_RESET");
    boolean transport = false;
    // Walks the cause chain; the identity set stops on cyclic causes.
    var seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
    // Causes are visited outer first, so when several causes carry decisive statuses, the
    // outermost one decides.
    for (var cause = failure; cause != null && seen.add(cause); cause = cause.getCause()) {
      if (cause instanceof SMBApiException smb) {
        var status = smb.getStatus().name();
        if (missing.contains(status)) return error("media_file_missing",
            "Die Datei wurde am gespeicherten Ort nicht gefunden. "
            + "Sie wurde möglicherweise verschoben oder umbenannt. "
            + "Bitte als Administrator die Bibliothek prüfen.");
        if (rejected.contains(status)) return error("nas_setup_required",
            "Die NAS-Anmeldung wurde abgelehnt. Bitte einen Administrator bitten, "
            + "Benutzername und Passwort zu prüfen.");
        if (status.equals("STATUS_ACCESS_DENIED")) return error("media_access_denied",
            "Für diese Datei fehlen Leserechte auf dem NAS. "
            + "Bitte die Freigabe durch einen Administrator prüfen lassen.");
        if (status.equals("STATUS_BAD_NETWORK_NAME")) return error("nas_share_missing",
            "Die NAS-Freigabe wurde nicht gefunden. "
            + "Bitte den gespeicherten Freigabepfad durch einen Administrator "
            + "prüfen lassen.");
        // Unavailable statuses only set a flag, so a deeper cause with a decisive status such as
        // STATUS_ACCESS_DENIED still takes precedence.
        transport = transport || unavailable.contains(status);
      }
      transport = transport || cause instanceof SocketException
          || cause instanceof SocketTimeoutException
          || cause instanceof UnknownHostException
          || cause instanceof TransportException;
    }
    return transport
        ? error("nas_unavailable",
            "Die Verbindung zum NAS wurde unterbrochen. "
            + "Bitte WLAN oder WireGuard prüfen und erneut versuchen.")
        : error("playback_failed",
            "Die Datei konnte nicht geöffnet werden. Bitte die Datei und "
            + "ihre Erreichbarkeit prüfen.");
  }

  /**
   * Every response built here has ok set to false.
   */
  private static JSONObject error(String code, String message) {
    return Json.object("ok", false, "code", code, "error", message);
  }
}
