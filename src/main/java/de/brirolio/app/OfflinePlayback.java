/*
 * Keeps playback progress for offline media and renders it as German text. capture writes a
 * snapshot with an observed_at time into the media object. resolve chooses among that snapshot,
 * local state and a remote update, and normalizes the result into the fields that label reads.
 */
package de.brirolio.app;

import java.util.Locale;

import org.json.JSONObject;

final class OfflinePlayback {
  /**
   * Nothing is written unless the state has a position or a watched flag. observed_at is the time
   * resolve later compares against the local state's timestamps.
   */
  static void capture(JSONObject media, JSONObject state, long recordedAt) {
    if (!state.has("progress_ms") && !state.has("watched")) return;
    OfflineMedia.put(media, "playback", Json.object(
        "position_ms", state.optLong("progress_ms"),
        "duration_ms", state.optLong("duration_ms"),
        "completed", state.optBoolean("watched"),
        "last_played_at", state.optLong("last_played_at"),
        "observed_at", recordedAt));
    OfflineMedia.put(media, "playback_migrated", true);
  }

  static JSONObject resolve(JSONObject media, JSONObject localState, JSONObject updatedFile) {
    JSONObject local = localState;
    JSONObject remote = updatedFile;
    JSONObject stored = media.optJSONObject("playback");
    // Local state wins over the stored playback unless it is older; a remote
    // update with a position wins over both.
    JSONObject selected = stored;
    // The newer of recorded_at and synced_at is compared with observed_at; on a tie the local
    // state wins.
    if (local != null && local.has("position_ms")
        && (stored == null || Math.max(local.optLong("recorded_at"), local.optLong("synced_at"))
            >= stored.optLong("observed_at"))) {
      selected = local;
    }
    if (remote != null && remote.has("position_ms")) selected = remote;
    boolean known = selected != null;
    // With no source having a position, resume_ms is used. known stays false, but progress_known
    // still becomes true if that position is above 0.
    if (selected == null) {
      selected = Json.object("position_ms", media.optLong("resume_ms"),
          "duration_ms", media.optLong("duration_ms"));
    }
    long duration = Math.max(0, selected.optLong("duration_ms"));
    long position = Math.max(0, selected.optLong("position_ms"));
    // A zero duration falls back to the stored snapshot's duration, or to the media's own when
    // there is no snapshot.
    if (duration == 0) duration = Math.max(0, stored == null ? media.optLong("duration_ms")
        : stored.optLong("duration_ms"));
    // The position is clamped to the duration; for example, 7,300,000 against 7,200,000 gives
    // 7,200,000.
    if (duration > 0) position = Math.min(position, duration);
    // When a remote update is selected and has no recorded_at, the local recorded_at is used. The
    // value is divided by 1000, so 5,000 becomes 5, and it is used only if last_played_at is
    // missing.
    long fallbackTime = selected.optLong("recorded_at",
        selected == remote && local != null ? local.optLong("recorded_at") : 0) / 1000;
    return Json.object(
        "progress_known", known || position > 0,
        "progress_ms", position,
        "duration_ms", duration,
        "watched", selected.optBoolean("completed"),
        "last_played_at", selected.optLong("last_played_at", fallbackTime));
  }

  /**
   * Negative input becomes 0. For example, 3,723,000 ms is 3723 s, which gives "1:02:03", and
   * 65,000 ms gives "1:05".
   */
  static String time(long milliseconds) {
    long seconds = Math.max(0, milliseconds) / 1000;
    return seconds >= 3600
        ? String.format(Locale.GERMANY, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        : String.format(Locale.GERMANY, "%d:%02d", seconds / 60, seconds % 60);
  }

  static String label(JSONObject state) {
    if (!state.optBoolean("progress_known")) return "Wiedergabestand unbekannt";
    long position = state.optLong("progress_ms");
    long duration = state.optLong("duration_ms");
    // The time is omitted when the position is 0, and the duration part is omitted when the
    // duration is 0.
    String time = position > 0 ? time(position) + (duration > 0 ? " / " + time(duration) : "") : "";
    String result = state.optBoolean("watched")
        ? "✓ Gesehen" + (time.isEmpty() ? "" : " · " + time)
        : position <= 0 ? "Noch nicht angesehen" : "Zuletzt bei " + time;
    return state.optBoolean("edition_progress")
        ? "Stand dieser Fassung: " + result
        : result;
  }
}
