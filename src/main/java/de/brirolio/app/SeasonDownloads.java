/*
 * Queues offline downloads for every episode of a season for the active profile, one season at a
 * time, and returns JSON counts with a German summary message. A flag on app.offline refuses
 * concurrent preparation and is cleared in the finally. current() is checked again before each
 * episode and just before enqueueing, so a change of profile, household, token or offline session
 * stops the loop and reports the rest as remaining. A full queue also stops the loop, while other
 * per-episode errors are collected and the loop continues.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeasonDownloads {
  final BrirolioApp app;

  SeasonDownloads(BrirolioApp app) {
    this.app = app;
  }

  JSONObject enqueue(JSONObject input, String deviceId) throws Exception {
    // The throw happens before the try, so a refused call does not clear the flag that another
    // preparation still holds.
    if (!app.offline.preparingSeason.compareAndSet(false, true))
      throw new IOException("Eine Staffel wird bereits vorbereitet. Bitte kurz warten.");
    try {
      String profileId = app.activeProfile;
      String deviceScope = app.offline.household();
      JSONObject profile = app.api.require("/api/me", deviceId).getJSONObject("profile");
      // The server's profile must also match the local active profile.
      if (!current(profileId, deviceScope, deviceId) || !profileId.equals(profile.optString("id")))
        throw new IOException("Das Profil wurde gewechselt. Bitte erneut versuchen.");
      // A missing season is sent as -1.
      List<JSONObject> episodes = app.api.seasonDownloads(input.optString("item_id"),
          input.optInt("season", -1), deviceId);
      int started = 0;
      int unchanged = 0;
      JSONArray failures = new JSONArray();
      int remaining = 0;
      String stop = "";
      for (int index = 0; index < episodes.size(); index++) {
        if (!current(profileId, deviceScope, deviceId)) {
          remaining = episodes.size() - index;
          stop = "Vorbereitung wegen Profilwechsel beendet.";
          break;
        }
        JSONObject episode = episodes.get(index);
        String fileId = episode.getString("file_id");
        // Episodes already retained or pending count as unchanged, with no network calls.
        if (app.offline.retainedOrPending(profileId, fileId)) {
          unchanged++;
          continue;
        }
        try {
          // available defaults to true when absent.
          if (!episode.optBoolean("available", true) || episode.optString("path").isEmpty())
            throw new IOException("Diese Folge ist auf dem NAS nicht verfügbar.");
          var target = app.resolvePlaybackTarget(fileId, episode.getString("path"), deviceId);
          if (!app.smb.configured(target.path(), target.scope()))
            throw new IOException("Bitte den Admin um die NAS-Anmeldung bitten.");
          // Checked again because resolving the target may take time, during which the session can
          // change.
          if (!current(profileId, deviceScope, deviceId)) {
            remaining = episodes.size() - index;
            stop = "Vorbereitung wegen Profilwechsel beendet.";
            break;
          }
          // enqueue returning false counts as unchanged, not as a failure.
          if (app.offline.enqueue(episode, profile, target.path(), target.scope())) started++;
          else unchanged++;
        } catch (OfflineMedia.QueueFull full) {
          remaining = episodes.size() - index;
          stop = full.getMessage();
          break;
        } catch (Exception error) {
          failures.put(Json.object("file_id", fileId, "title", episode.optString("player_title"),
              "error", error.getMessage() == null ? "Download konnte nicht starten." : error.getMessage()));
        }
      }
      // Example: started 1, unchanged 2 gives "1 Folge hinzugefügt, 2 bereits gespeichert oder
      // vorgemerkt."
      String message = started + " " + (started == 1 ? "Folge hinzugefügt" : "Folgen hinzugefügt")
          + ", " + unchanged + " bereits gespeichert oder vorgemerkt.";
      // Only the first failure's message appears in the text; all failures are listed under
      // "errors".
      if (failures.length() > 0) message += " " + failures.length()
          + " nicht hinzugefügt: " + failures.getJSONObject(0).getString("error");
      if (remaining > 0) message += " " + remaining + " noch offen. " + stop;
      if (started > 0) message += " Fortschritt unter Profil → Downloads.";
      // ok is true if anything was started or was already present; "error" repeats the message.
      return Json.object("ok", started > 0 || unchanged > 0, "started", started,
          "skipped", unchanged, "failed", failures.length(), "remaining", remaining,
          "errors", failures, "message", message, "error", message);
    } finally {
      app.offline.preparingSeason.set(false);
    }
  }

  boolean current(String profileId, String deviceScope, String deviceId) {
    // Requires a non-empty profile that is still active, an unchanged household and token, and no
    // offline session.
    return !profileId.isEmpty() && profileId.equals(app.activeProfile)
        && deviceScope.equals(app.offline.household()) && deviceId.equals(app.activeToken)
        && !app.offlineSession;
  }
}
