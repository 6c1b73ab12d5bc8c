/*
 * Checks whether media-probe JSON is complete, explains what is missing, and merges a new probe
 * into stored metadata. complete, track and video require positive finite numbers and non-blank
 * strings, and incompleteMessage repeats those checks to name each gap. current also compares the
 * probed file's size and mtime with the file entry. merge rejects incomplete input, overlays the
 * new values, then calls supplement to restore older values that are unknown now, pairing tracks
 * one-to-one by compatible fields. Retries is a separate synchronized counter that limits analysis
 * attempts per file and session.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaMetadata {

    /**
     * Non-numbers, NaN and infinities fail, so the string "5" or JSONObject.NULL is not positive,
     * while 0.0001 passes.
     */
    static boolean positive(Object value) {
        return value instanceof Number number && Double.isFinite(number.doubleValue())
            && number.doubleValue() > 0;
    }

    /**
     * A null object fails, as does any value that is not a String (including JSONObject.NULL) or a
     * string that is only whitespace.
     */
    static boolean text(JSONObject object, String key) {
        if (object == null) return false;
        Object value = object.opt(key);
        return value instanceof String string && !string.trim().isEmpty();
    }

    /**
     * Audio tracks need a codec and a positive channel count, subtitle tracks only a format; a
     * null track fails through text.
     */
    static boolean track(JSONObject track, boolean audio) {
        return text(track, audio ? "codec" : "format") &&
            (!audio || positive(track.opt("channels")));
    }

    static boolean video(JSONObject video) {
        return video != null && text(video, "codec") && positive(video.opt("width")) &&
            positive(video.opt("height"));
    }

    /**
     * Prefers the first fully described block; if neither is complete, current wins unless it is
     * null, so an incomplete current block beats an incomplete incoming one.
     */
    static JSONObject selectVideo(JSONObject current, JSONObject incoming) {
        if (video(current)) return current;
        if (video(incoming)) return incoming;
        return current != null ? current : incoming;
    }

    /**
     * Collects a label for every gap instead of stopping at the first; when nothing is found, for
     * example when only probe_error made complete fail, the generic message is returned.
     */
    static String incompleteMessage(JSONObject metadata) {
        List<String> missing = new ArrayList<>();
        if (metadata == null || !positive(metadata.opt("duration_ms"))) missing.add("Spieldauer");
        JSONObject video = metadata == null ? null : metadata.optJSONObject("video");
        if (!text(video, "codec")) missing.add("Videoformat");
        if (video == null || !positive(video.opt("width")) || !positive(video.opt("height")))
            missing.add("Bildauflösung");
        for (String key : List.of("audio_tracks", "subtitle_tracks")) {
            // Absent track lists are skipped, as in complete; a key whose value is not an array
            // reports the whole list as missing.
            if (metadata == null || !metadata.has(key)) continue;
            boolean audio = key.equals("audio_tracks");
            JSONArray array = metadata.optJSONArray(key);
            if (array == null) missing.add(audio ? "Tonspuren" : "Untertitelspuren");
            else for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.optJSONObject(i);
                // Labels are one-based, so index 0 is reported as track 1.
                String name = (audio ? "Tonspur " : "Untertitelspur ") + (i + 1);
                if (!text(track, audio ? "codec" : "format")) missing.add(name + ": Format");
                if (audio && (track == null || !positive(track.opt("channels"))))
                    missing.add(name + ": Kanalzahl");
            }
        }
        return missing.isEmpty() ? "Die Medienanalyse konnte nicht vollständig abgeschlossen werden." :
            "Die Analyse liefert keine vollständigen Angaben. Es fehlen: " +
                String.join(", ", missing) + ".";
    }

    static boolean complete(JSONObject metadata) {
        // A recorded probe_error makes the metadata incomplete even when every field is present.
        if (metadata == null || metadata.has("probe_error") || !positive(metadata.opt("duration_ms"))) return false;
        JSONObject video = metadata.optJSONObject("video");
        if (!text(video, "codec") || !positive(video.opt("width")) || !positive(video.opt("height")))
            return false;
        for (String key : List.of("audio_tracks", "subtitle_tracks")) {
            // Missing track lists are accepted; present ones must be fully described.
            if (!metadata.has(key)) continue;
            JSONArray array = metadata.optJSONArray(key);
            // A present key holding a non-array value, JSONObject.NULL included, fails.
            if (array == null) return false;
            for (int i = 0; i < array.length(); i++) {
                if (!track(array.optJSONObject(i), key.equals("audio_tracks"))) return false;
            }
        }
        return true;
    }

    /**
     * Sizes must be positive and equal after optLong truncation; mtimes must both be numbers less
     * than 0.01 apart, so 50.004 and 50.010 match.
     */
    static boolean same(JSONObject file, JSONObject probe) {
        return file != null && probe != null && positive(file.opt("size")) &&
            file.optLong("size") == probe.optLong("size") &&
            file.opt("mtime") instanceof Number && probe.opt("mtime") instanceof Number &&
            Math.abs(file.optDouble("mtime") - probe.optDouble("mtime")) < 0.01;
    }

    /**
     * Complete metadata without a technical_probe_file record counts as current; with one, the
     * file's size and mtime must still match the probed values. file must not be null.
     */
    static boolean current(JSONObject file) {
        JSONObject metadata = file.optJSONObject("metadata");
        if (!complete(metadata)) return false;
        if (!metadata.has("technical_probe_file")) return true;
        return same(file, metadata.optJSONObject("technical_probe_file"));
    }

    /**
     * Also requires the fallback to be complete; for example, current with 3 audio tracks and a
     * fallback with 2 is rejected. current must not be null.
     */
    static boolean usableFallback(JSONObject current, JSONObject fallback) {
        if (!complete(fallback)) return false;
        for (String key : List.of("audio_tracks", "subtitle_tracks")) {
            JSONArray now = current.optJSONArray(key);
            JSONArray old = fallback.optJSONArray(key);
            // The fallback must list at least as many tracks as the current data.
            if (now != null && now.length() > (old == null ? 0 : old.length())) return false;
        }
        return true;
    }

    /**
     * Null, JSONObject.NULL, non-positive or non-finite numbers, blank strings and the
     * placeholders und, unknown and unbekannt count as missing; booleans, objects and arrays count
     * as known.
     */
    private static boolean known(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof Number) return positive(value);
        if (value instanceof String string) {
            String normalized = string.trim().toLowerCase(Locale.ROOT);
            return !Set.of("", "und", "unknown", "unbekannt").contains(normalized);
        }
        return true;
    }

    // Maps equivalent codec and language spellings onto one name for comparison.
    private static String identity(String key, Object value) {
        // Other keys compare by trimmed lowercase text, so the titles "Main " and "main" are
        // equal.
        String normalized = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if (key.equals("language")) return switch (normalized) {
            case "de", "deu", "ger" -> "de";
            case "en", "eng" -> "en";
            case "fr", "fra", "fre" -> "fr";
            default -> normalized;
        };
        if (key.equals("codec") || key.equals("format")) return switch (normalized) {
            case "avc1", "h264 - mpeg-4 avc (part 10)", "video/avc" -> "h264";
            case "h265 - mpeg-h part2/hevc (h.265)", "video/hevc" -> "hevc";
            case "mp4a", "mpeg aac audio", "audio/mp4a-latm" -> "aac";
            case "mov_text", "text/3gpp-tt" -> "tx3g";
            case "srt", "application/x-subrip", "text subtitles with various tags" -> "subrip";
            default -> normalized;
        };
        return normalized;
    }

    /**
     * Only fields known on both sides are compared, so a missing language never blocks a match;
     * codec avc1 against h264, with width set on one side only, is compatible.
     */
    private static boolean compatible(JSONObject existing, JSONObject incoming, List<String> keys) {
        for (String key : keys) {
            if (!known(existing.opt(key)) || !known(incoming.opt(key))) continue;
            if (!identity(key, existing.opt(key)).equals(identity(key, incoming.opt(key))))
                return false;
        }
        return true;
    }

    /**
     * Adds each fallback key that is unknown in the result but known in the fallback; known target
     * values are never overwritten, and a null fallback leaves the result as target's values.
     */
    private static JSONObject fill(JSONObject target, JSONObject fallback) throws Exception {
        JSONObject result = target == null ? new JSONObject() : Json.parse(target.toString());
        if (fallback == null) return result;
        for (var keys = fallback.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!known(result.opt(key)) && known(fallback.opt(key))) result.put(key, fallback.get(key));
        }
        return result;
    }

    /**
     * Restores top-level values unknown in current, skipping structured keys, which are matched
     * more strictly below. Both arguments must not be null.
     */
    static JSONObject supplement(JSONObject current, JSONObject fallback) throws Exception {
        JSONObject result = Json.parse(current.toString());
        for (var keys = fallback.keys(); keys.hasNext();) {
            String key = keys.next();
            if (Set.of("video", "audio_tracks", "subtitle_tracks", "probe_error").contains(key)) continue;
            if (!known(result.opt(key)) && known(fallback.opt(key))) result.put(key, fallback.get(key));
        }

        JSONObject oldVideo = current.optJSONObject("video");
        JSONObject fallbackVideo = fallback.optJSONObject("video");
        // Without a current video block the fallback block is taken whole, or an empty one is
        // used; otherwise it only fills gaps when codec, width and height do not conflict.
        if (oldVideo == null) result.put("video", fallbackVideo == null ? new JSONObject() :
            Json.parse(fallbackVideo.toString()));
        else if (fallbackVideo != null && compatible(oldVideo, fallbackVideo,
            List.of("codec", "width", "height")))
            result.put("video", fill(oldVideo, fallbackVideo));

        for (String key : List.of("audio_tracks", "subtitle_tracks")) {
            JSONArray old = current.optJSONArray(key);
            JSONArray fallbackTracks = fallback.optJSONArray(key);
            if (fallbackTracks == null) continue;
            // An empty or missing current list adopts the fallback tracks wholesale.
            if (old == null || old.length() == 0) {
                result.put(key, new JSONArray(fallbackTracks.toString()));
                continue;
            }
            List<String> compare = List.of(key.equals("audio_tracks") ? "codec" : "format",
                "language", "title", "channels", "sample_rate");
            // pairs[i] is the fallback index paired with current track i; one unpaired track, such
            // as two German AAC tracks both matching one, leaves the whole list unchanged.
            int[] pairs = new int[old.length()];
            Arrays.fill(pairs, -1);
            Set<Integer> usedFallback = new HashSet<>();
            boolean complete = true;
            for (int i = 0; i < old.length(); i++) {
                JSONObject oldTrack = old.optJSONObject(i);
                if (oldTrack == null) { complete = false; continue; }
                int matches = 0;
                for (int j = 0; j < fallbackTracks.length(); j++) {
                    JSONObject candidate = fallbackTracks.optJSONObject(j);
                    if (candidate != null && compatible(oldTrack, candidate, compare)) {
                        pairs[i] = j; matches++;
                    }
                }
                // pairs[i] holds the last compatible index; a false result from add means two
                // current tracks claimed the same fallback track.
                if (matches != 1 || !usedFallback.add(pairs[i])) complete = false;
            }
            if (!complete) continue;
            JSONArray merged = new JSONArray();
            for (int i = 0; i < old.length(); i++)
                merged.put(fill(old.getJSONObject(i), fallbackTracks.getJSONObject(pairs[i])));
            // Unclaimed fallback tracks are appended after the merged ones, so the list can grow
            // but never loses a current track.
            for (int i = 0; i < fallbackTracks.length(); i++)
                if (!usedFallback.contains(i) && fallbackTracks.optJSONObject(i) != null)
                    merged.put(fallbackTracks.getJSONObject(i));
            result.put(key, merged);
        }
        return result;
    }

    // Merges a complete new probe result into the existing metadata, keeping
    // previously known values the new probe lacks. If the new probe returned
    // no tracks of a kind, the fully described old tracks are kept.
    static JSONObject merge(JSONObject existing, JSONObject incoming) throws Exception {
        // Rejects before anything is copied, with a message naming the missing fields.
        if (!complete(incoming)) throw new IOException(incompleteMessage(incoming));
        JSONObject result = existing == null ? new JSONObject() : Json.parse(existing.toString());
        // A successful probe clears any earlier probe_error.
        result.remove("probe_error");
        for (var keys = incoming.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = incoming.get(key);
            // Objects present on both sides, such as video, are updated per key with known
            // incoming values only, so an unknown incoming width keeps the old one; arrays and
            // other values replace outright.
            if (value instanceof JSONObject incomingNested && result.optJSONObject(key) != null) {
                JSONObject nested = result.getJSONObject(key);
                for (var nestedKeys = incomingNested.keys(); nestedKeys.hasNext();) {
                    String nestedKey = nestedKeys.next();
                    Object nestedValue = incomingNested.get(nestedKey);
                    if (known(nestedValue)) nested.put(nestedKey, nestedValue);
                }
            } else result.put(key, value);
        }
        // Matches against the unmodified existing data to restore details the merged result still
        // lacks.
        result = supplement(result, existing == null ? new JSONObject() : existing);
        for (String key : List.of("audio_tracks", "subtitle_tracks")) {
            JSONArray old = existing == null ? null : existing.optJSONArray(key);
            JSONArray revised = incoming.optJSONArray(key);
            // Runs only when the incoming probe has no non-empty list of this kind; old tracks
            // that are not fully described are dropped.
            if (old == null || (revised != null && revised.length() > 0)) continue;
            JSONArray kept = new JSONArray();
            for (int i = 0; i < old.length(); i++)
                if (track(old.optJSONObject(i), key.equals("audio_tracks")))
                    kept.put(old.getJSONObject(i));
            result.put(key, kept);
        }
        // Never lowered and at least 1: an existing 3 stays 3 and a missing value becomes 1.
        result.put("technical_probe_version",
            Math.max(1, existing == null ? 0 : existing.optInt("technical_probe_version")));
        return result;
    }

    // Limits analysis attempts per file version with growing delays; a new
    // session clears all recorded attempts.
    static final class Retries {
        /**
         * Keyed by file id; each row keeps the fingerprint it counted, so a changed file starts
         * again at zero attempts.
         */
        private final Map<String, Attempt> rows = new HashMap<>();
        /**
         * Empty until the first claim; any different session id clears rows.
         */
        private String session = "";

        /**
         * Books an attempt and returns true when allowed; at most 4 per fingerprint. A first claim
         * at now=0 allows the second from 60000, and a second claim at 60000 allows the third from
         * 360000.
         */
        synchronized boolean claim(String sessionId, JSONObject file, long now) {
            if (!session.equals(sessionId)) { rows.clear(); session = sessionId; }
            String id = file.optString("id");
            String fingerprint = file.optString("source_id") + "|" + file.optString("relative_path") +
                "|" + file.optLong("size") + "|" + file.optDouble("mtime");
            Attempt previous = rows.get(id);
            int used = previous != null && previous.fingerprint().equals(fingerprint) ? previous.count() : 0;
            final int maximum = 4;
            final long[] delays = { 60_000, 300_000, 900_000, 900_000 };
            // New ids are refused once 20000 rows exist, while ids already tracked keep their
            // slot.
            if (used >= maximum || (used > 0 && now < previous.next()) ||
                rows.size() >= 20_000 && !rows.containsKey(id)) return false;
            // used is at most 3 here, so delays[used] stays in bounds.
            rows.put(id, new Attempt(fingerprint, used + 1, now + delays[used]));
            return true;
        }

        private record Attempt(String fingerprint, int count, long next) {}
    }
}
