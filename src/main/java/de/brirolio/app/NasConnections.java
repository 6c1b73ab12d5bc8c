/*
 * Keeps NAS (SMB) connection settings for each media source from three origins: a device-local
 * entry in app.store, a household-wide map fetched from the server, and older per-path credentials
 * that are migrated on first use. refresh replaces the shared map, connection picks one set of
 * settings for a source, target parses it and registers a copy in app.smb.runtime, and save writes
 * locally or to the server. Store keys and scopes include household_id, so each household has its
 * own entries.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class NasConnections {
  final BrirolioApp app;
  /**
   * Immutable map from source id to connection JSON, replaced whole by refresh so readers never
   * see a half-built map.
   */
  volatile Map<String, JSONObject> shared = Map.of();
  NasConnections(BrirolioApp app) { this.app = app; }
  String key(String source) {
    return "nas-local:" + app.store.get("household_id", "") + ":" + source;
  }
  String scope(String source) {
    return "nas:" + app.store.get("household_id", "") + ":" + source;
  }
  JSONObject local(String source) {
    return Json.parse(app.store.get(key(source), "{}"));
  }
  void refresh() throws IOException { refresh(app.activeToken); }
  /**
   * The response is fetched outside householdLock and dropped with an IOException if, by then, the
   * household changed or is changing or the token is no longer active. Items without a connection
   * object are skipped, and a repeated source_id keeps the last one.
   */
  synchronized void refresh(String token) throws IOException {
    var household = app.store.get("household_id", "");
    var response = app.api.require("/api/device/nas-connections", token);
    var next = new HashMap<String, JSONObject>();
    var connections = response.optJSONArray("connections");
    if (connections != null) {
      for (int i = 0; i < connections.length(); i++) {
        var item = connections.optJSONObject(i);
        if (item != null && item.optJSONObject("connection") != null) {
          next.put(item.optString("source_id"), item.optJSONObject("connection"));
        }
      }
    }
    synchronized (app.householdLock) {
      if (app.householdChanging || !household.equals(app.store.get("household_id", "")))
        throw new IOException("Der Haushalt wurde gewechselt.");
      if (!token.equals(app.activeToken))
        throw new IOException("Das Profil wurde gewechselt. Bitte erneut versuchen.");
      shared = Map.copyOf(next);
    }
  }
  /**
   * Lookup order is a local entry with a path, the shared entry for this id, a shared login on the
   * same host, then the legacy path. For example, a source on \\NAS\Movies with no entry of its
   * own reuses a shared login saved for \\nas\Series, since hosts compare lower-cased.
   */
  JSONObject connection(JSONObject source) {
    var id = source.optString("id");
    var local = local(id);
    if (local.has("path")) return local;
    var sharedConnection = shared.get(id);
    if (sharedConnection != null) return sharedConnection;
    var matchingHost = sameHost(source.optString("windows_path"), shared.values());
    if (matchingHost != null) return matchingHost;
    // Legacy households read the path stored under "source:" plus the id, falling back to
    // windows_path.
    var legacyPath = app.legacyHousehold()
        ? app.store.get("source:" + id, source.optString("windows_path"))
        : source.optString("windows_path");
    try {
      var path = SmbPath.parse(legacyPath);
      var stored = Json.parse(app.store.get("smb:" + path.key(), "{}"));
      // Credentials saved for the SMB path are copied into the local entry once; the migrated flag
      // stops later copies, and save sets it too. Any failure falls through to a connection
      // holding only the path.
      if (app.legacyHousehold() && stored.has("username") && app.store.get(key(id) + ":migrated", "").isEmpty()) {
        stored.put("path", path.unc());
        app.store.put(key(id), stored.toString());
        app.store.put(key(id) + ":migrated", "yes");
        return stored;
      }
    } catch (Exception ignored) {
    }
    return Json.object("path", legacyPath);
  }
  static String host(String windowsPath) {
    try { return SmbPath.parse(windowsPath).host.toLowerCase(Locale.ROOT); }
    catch (RuntimeException ignored) { return ""; }
  }
  /**
   * Only entries with a username count; the first match in iteration order is returned as a copy
   * with this path, leaving the shared entry unchanged.
   */
  static JSONObject sameHost(String path, Collection<JSONObject> stored) {
    var host = host(path);
    if (host.isEmpty()) return null;
    for (var value : stored) {
      if (value == null || value.optString("username").isEmpty()
          || !host.equals(host(value.optString("path")))) continue;
      var connection = Json.parse(value.toString());
      try { return connection.put("path", path); } catch (JSONException impossible) { return null; }
    }
    return null;
  }
  boolean isShared(String source) {
    return !local(source).has("path") && shared.containsKey(source);
  }
  record Target(SmbPath path, String scope) {}
  /**
   * SmbPath.parse throws if the chosen path is invalid; otherwise a copy of the connection is put
   * under this source's scope before returning.
   */
  Target target(JSONObject source) {
    var stored = connection(source);
    var scope = scope(source.optString("id"));
    var path = SmbPath.parse(stored.optString("path"));
    app.smb.runtime.put(scope, Json.parse(stored.toString()));
    return new Target(path, scope);
  }
  /**
   * Admin rights are checked through /api/me, and the token must still be the active one. Sharing
   * posts to the server, blanks the local entry so the shared one is used, and reloads the shared
   * map.
   */
  void save(String source, JSONObject connection, boolean shareWithHousehold, String token)
      throws IOException {
    var profileResponse = app.api.require("/api/me", token);
    var profile = profileResponse.optJSONObject("profile");
    if (profile == null || !profile.optBoolean("is_admin") || !token.equals(app.activeToken))
      throw new IOException("Nur Administratoren können NAS-Anmeldungen verwalten.");
    if (shareWithHousehold) {
      if (source.isEmpty()) throw new IOException("Bitte die Medienquelle zuerst speichern.");
      var response = app.api.post("/api/settings/nas",
          Json.object("source_id", source, "connection", connection), token);
      if (!response.optBoolean("ok")) {
        throw new IOException(response.optString("error", "Speichern fehlgeschlagen."));
      }
      app.store.put(key(source), "{}");
      refresh();
    } else {
      if (source.isEmpty()) throw new IOException("Bitte die Medienquelle zuerst speichern.");
      app.store.put(key(source), connection.toString());
    }
    app.store.put(key(source) + ":migrated", "yes");
  }
}
