/*
 * Builds a reduced copy of a diagnostic object that keeps only listed keys, and only values of the
 * expected type and range. The copy covers up to four nested attempts and a facts section reduced
 * to numbers and track counts. A null source yields an empty object.
 */
package de.brirolio.app;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MetadataDiagnostics {
    static JSONObject safe(JSONObject source) {
        JSONObject output = new JSONObject();
        if (source == null) return output;
        for (String key : List.of("parser_status", "duration_ms", "video_tracks", "audio_tracks",
                "subtitle_tracks", "elapsed_ms", "requests", "range_requests", "bytes_read",
                "timeline_elements", "last_timestamp_ms")) {
            Object value = source.opt(key);
            // NaN, infinite and negative numbers are dropped. Keys ending in _tracks also need a
            // value above zero, so a zero track count is left out while a zero elapsed_ms is kept.
            if (value instanceof Number number && Double.isFinite(number.doubleValue())
                    && number.doubleValue() >= 0
                    && (!key.endsWith("_tracks") || number.doubleValue() > 0)) {
                try { output.put(key, number); } catch (JSONException ignored) { /* finite number */ }
            }
        }
        for (String key : List.of("read_failed", "timeline_incomplete")) {
            if (source.opt(key) instanceof Boolean) {
                try { output.put(key, source.get(key)); } catch (JSONException ignored) { /* boolean */ }
            }
        }
        // optString gives "" when the method is missing, so method is copied only when it is one
        // of the three listed names.
        if (Set.of("standard", "avformat", "android-extractor").contains(source.optString("method"))) {
            try { output.put("method", source.getString("method")); } catch (JSONException ignored) { /* enum */ }
        }
        JSONArray attempts = source.optJSONArray("attempts");
        if (attempts != null) {
            JSONArray safeAttempts = new JSONArray();
            // Only the first four attempts are copied, so six attempts yield four. A non-object
            // entry becomes an empty object through safe(null), which keeps the positions in
            // order.
            for (int index = 0; index < Math.min(4, attempts.length()); index++) {
                safeAttempts.put(safe(attempts.optJSONObject(index)));
            }
            try { output.put("attempts", safeAttempts); } catch (JSONException ignored) { /* array */ }
        }
        // Only plausible discovered facts are copied.
        JSONObject facts = source.optJSONObject("facts");
        if (facts != null) {
            JSONObject safeFacts = new JSONObject();
            try {
                // duration_ms is copied only when MediaMetadata.positive accepts it.
                if (MediaMetadata.positive(facts.opt("duration_ms"))) safeFacts.put("duration_ms", facts.get("duration_ms"));
                JSONObject video = facts.optJSONObject("video");
                if (video != null) {
                    JSONObject safeVideo = new JSONObject();
                    for (String key : List.of("width", "height")) {
                        if (MediaMetadata.positive(video.opt(key))) safeVideo.put(key, video.get(key));
                    }
                    // The video object is added even when neither width nor height passed.
                    safeFacts.put("video", safeVideo);
                }
                for (String key : List.of("audio_tracks", "subtitle_tracks")) {
                    JSONArray tracks = facts.optJSONArray(key);
                    // Track labels and language strings remain local; only the count is copied.
                    if (tracks != null && tracks.length() > 0) {
                        // Three audio tracks become audio_tracks_count 3.
                        safeFacts.put(key + "_count", tracks.length());
                    }
                }
                // A JSONException anywhere in this block leaves facts out entirely.
                output.put("facts", safeFacts);
            } catch (JSONException ignored) {
                // Builds a copy of validated primitive numbers.
            }
        }
        return output;
    }
}
