/*
 * Reads container metadata for a URI through Android's MediaExtractor, which is fed by a
 * BoundedMetadataSource. It collects the longest track duration, one selected video track, and
 * lists of audio and subtitle tracks into a facts object, and records a diagnostic object with
 * parser status and read counts. When a duration is needed, none was found and the source recorded
 * no read failure, it reads a Matroska timeline from the same source instead. Each failure path
 * calls cancellation.check() before recording the failure. The source is closed by
 * try-with-resources before the extractor is released in the outer finally.
 */
package de.brirolio.app;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMetadataSupplement {

    /**
     * needsDuration only decides whether the timeline read is tried. cancellation and generation
     * go to the bounded source, which the extractor and the timeline reader both read from.
     */
    static Result read(String uri, MetadataProbe.Cancellation cancellation, long generation,
            boolean needsDuration)
            throws Exception {
        JSONObject facts = new JSONObject();
        JSONObject diagnostic = Json.object("method", "android-extractor");
        MediaExtractor extractor = new MediaExtractor();
        try {
            try (BoundedMetadataSource source = new BoundedMetadataSource(
                    uri, cancellation, generation)) {
                JSONArray audio = new JSONArray();
                JSONArray subtitles = new JSONArray();
                try {
                    extractor.setDataSource(source);
                    long duration = 0;
                    for (int index = 0; index < extractor.getTrackCount(); index++) {
                        // Checking the source between tracks lets a cancelled or failing source
                        // stop the loop before the next track format is read.
                        source.check();
                        MediaFormat format = extractor.getTrackFormat(index);
                        String type = format.getString(MediaFormat.KEY_MIME);
                        // A track without a MIME type is skipped entirely, so it adds no duration
                        // and does not appear in any count.
                        if (type == null) continue;
                        JSONObject track = new JSONObject();
                        if (format.containsKey(MediaFormat.KEY_LANGUAGE))
                            track.put("language", format.getString(MediaFormat.KEY_LANGUAGE));
                        // MediaFormat durations are in microseconds, so dividing by 1000 gives
                        // milliseconds; for example, 5,400,000,000 µs becomes 5,400,000 ms. The
                        // largest value across all tracks is kept.
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            duration = Math.max(duration, format.getLong(
                                    MediaFormat.KEY_DURATION) / 1000);
                        }
                        if (type.startsWith("video/")) {
                            track.put("codec", codec(type));
                            number(format, track, MediaFormat.KEY_WIDTH, "width");
                            number(format, track, MediaFormat.KEY_HEIGHT, "height");
                            number(format, track, MediaFormat.KEY_FRAME_RATE, "frame_rate");
                            number(format, track, MediaFormat.KEY_BIT_RATE, "bitrate");
                            // selectVideo chooses between the track picked so far and this one, so
                            // facts hold at most one video object and the diagnostic reports 0 or
                            // 1 video tracks rather than a count.
                            facts.put("video", MediaMetadata.selectVideo(
                                    facts.optJSONObject("video"), track));
                        } else if (type.startsWith("audio/")) {
                            track.put("codec", codec(type));
                            number(format, track, MediaFormat.KEY_CHANNEL_COUNT,
                                    "channels");
                            number(format, track, MediaFormat.KEY_SAMPLE_RATE,
                                    "sample_rate");
                            number(format, track, MediaFormat.KEY_BIT_RATE, "bitrate");
                            audio.put(track);
                        } else if (type.startsWith("text/") || type.contains("subrip")
                                || type.contains("subtitle")) {
                            track.put("format", codec(type));
                            subtitles.put(track);
                        }
                    }
                    // Only a positive duration is stored, so a missing or zero value leaves
                    // duration_ms absent and the timeline check below can run.
                    if (duration > 0) facts.put("duration_ms", duration);
                    facts.put("audio_tracks", audio).put("subtitle_tracks", subtitles);
                    diagnostic.put("parser_status", 2)
                            .put("video_tracks", facts.has("video") ? 1 : 0)
                            .put("audio_tracks", audio.length())
                            .put("subtitle_tracks", subtitles.length());
                } catch (Exception error) {
                    cancellation.check();
                    diagnostic.put("parser_status", 0)
                            .put("read_failed", source.failure != null);
                }
                // The timeline is skipped after a source read failure because it reads bytes
                // through the same source.
                if (needsDuration && !MediaMetadata.positive(facts.opt("duration_ms"))
                        && source.failure == null) {
                    try {
                        // This adapter lets the timeline reader use the bounded source's byte
                        // access, size and check, so its reads count toward the same bytes_read
                        // and requests totals.
                        JSONObject timeline = MatroskaTimeline.read(new MatroskaTimeline.Source() {
                            @Override public int byteAt(long offset) throws IOException {
                                return source.byteAt(offset);
                            }

                            @Override public long size() throws IOException {
                                return source.getSize();
                            }

                            @Override public void check() throws IOException {
                                source.check();
                            }
                        });
                        // The duration is replaced only when the timeline found a positive one,
                        // and its duration_basis is copied with it.
                        if (MediaMetadata.positive(timeline.opt("duration_ms"))) {
                            facts.put("duration_ms", timeline.get("duration_ms"))
                                    .put("duration_basis", timeline.get("duration_basis"));
                        }
                        // Timeline counts are recorded even when no usable duration came out of
                        // it.
                        diagnostic.put("timeline_elements", timeline.optInt(
                                "timeline_elements"))
                                .put("last_timestamp_ms", timeline.optDouble(
                                        "last_timestamp_ms", 0));
                    } catch (Exception timelineError) {
                        cancellation.check();
                        diagnostic.put("timeline_incomplete", true);
                    }
                }
                cancellation.check();
                // The diagnostic duration is 0 when neither path found one, because optLong
                // defaults to 0.
                diagnostic.put("bytes_read", source.bytes).put("requests", source.requests)
                        .put("duration_ms", facts.optLong("duration_ms"));
                return new Result(facts, diagnostic);
            }
        } finally {
            extractor.release();
        }
    }

    /**
     * getInteger throws ClassCastException when the key holds a float, such as a frame rate of
     * 23.976, and getFloat is tried instead. Values of zero or below are not written.
     */
    private static void number(MediaFormat format, JSONObject output, String key, String name)
            throws Exception {
        if (!format.containsKey(key)) return;
        Number value;
        try {
            value = format.getInteger(key);
        } catch (ClassCastException error) {
            value = format.getFloat(key);
        }
        if (value != null && value.doubleValue() > 0) output.put(name, value);
    }

    /**
     * Maps known MIME types to short codec names. Any other type is returned unchanged; for
     * example, "audio/flac" stays "audio/flac".
     */
    static String codec(String type) {
        switch (type) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                return "h264";
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                return "hevc";
            case "video/av01":
                return "av1";
            case MediaFormat.MIMETYPE_VIDEO_VP9:
                return "vp9";
            case MediaFormat.MIMETYPE_AUDIO_AAC:
                return "aac";
            case "audio/eac3":
                return "eac3";
            case "audio/ac3":
                return "ac3";
            case "audio/opus":
                return "opus";
            case MediaFormat.MIMETYPE_TEXT_SUBRIP:
                return "subrip";
            case "text/3gpp-tt":
                return "tx3g";
            default:
                return type;
        }
    }

    record Result(JSONObject facts, JSONObject diagnostic) {}
}
