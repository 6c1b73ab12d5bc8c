/*
 * Reads a Matroska (EBML) byte stream through Source and reduces it to a JSON timing summary. read
 * checks the EBML header and finds the Segment. segment then walks its children: Info sets ticks,
 * Tracks fills the track map, and each cluster's blocks update lastTimestamp, videoEnd and
 * unresolvedVideo. Tracks and ticks are looked up as each block is read, so a block whose track
 * entry comes later fails, and a later TimestampScale does not change blocks already read.
 */
package de.brirolio.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class MatroskaTimeline {
    /**
     * byteAt is expected to return 0 to 255, since the integer readers OR it straight into their
     * values; check runs before every element header.
     */
    interface Source {
        long size() throws IOException;

        int byteAt(long position) throws IOException;

        void check() throws IOException;
    }

    private final Source input;
    private final Map<Long, Track> tracks = new HashMap<>();
    /**
     * Nanoseconds per cluster tick; the 1_000_000 default, used when Info has no TimestampScale,
     * makes one tick a millisecond.
     */
    private long ticks = 1_000_000;
    private double lastTimestamp;
    private double videoEnd;
    private boolean unresolvedVideo;
    /**
     * Element headers parsed so far, capped at one million and reported as timeline_elements.
     */
    private int steps;

    private MatroskaTimeline(Source input) { this.input = input; }

    static JSONObject read(Source input) throws Exception {
        return new MatroskaTimeline(input).read();
    }

    // Reads an EBML variable-length integer; returns {value, length, unknownSize ? 1 : 0}.
    private long[] vint(long pos, boolean keepMarker) throws IOException {
        // The leading zero bits of the first byte give the length. 0x1A has three, so an ID is
        // four bytes, and with the marker kept it reads 0x1A45DFA3. For a size, 0x82 is one byte
        // with value 2, and all value bits set, as in 0xFF, means unknown size.
        int first = input.byteAt(pos);
        int length = 1;
        int mask = 0x80;
        while (length <= 8 && (first & mask) == 0) { mask >>= 1; length++; }
        if (length > 8 || (keepMarker && length > 4)) throw new IOException("Ungültiger Containerkopf.");
        long value = keepMarker ? first : (first & (mask - 1));
        boolean unknown = !keepMarker && value == (long) (mask - 1);
        for (int index = 1; index < length; index++) {
            int next = input.byteAt(pos + index);
            value = (value << 8) | next;
            unknown = unknown && next == 255;
        }
        return new long[]{value, length, unknown ? 1 : 0};
    }

    private Element element(long pos, long limit) throws IOException {
        input.check();
        if (++steps > 1_000_000) throw new IOException("Zu viele Containerelemente.");
        long[] id = vint(pos, true);
        long[] size = vint(pos + id[1], false);
        long start = pos + id[1] + size[1];
        // An unknown size runs to the parent's limit; each caller decides whether that is allowed.
        long end = size[2] == 1 ? limit : start + size[0];
        if (start > limit || end < start || end > limit) throw new IOException("Der Container ist unvollständig.");
        return new Element(id[0], start, end, size[2] == 1);
    }

    /**
     * Big-endian, one to eight bytes; eight bytes with the top bit set wrap negative and are
     * rejected, as is an empty element.
     */
    private long uint(Element element) throws IOException {
        int length = (int) (element.end() - element.start());
        if (length < 1 || length > 8) throw new IOException("Ungültiger Zahlenwert.");
        long value = 0;
        for (long pos = element.start(); pos < element.end(); pos++) value = (value << 8) | input.byteAt(pos);
        if (value < 0) throw new IOException("Zu großer Zahlenwert.");
        return value;
    }

    private double floating(Element element) throws IOException {
        long bits = uint(element);
        if (element.end() - element.start() == 4) return Float.intBitsToFloat((int) bits);
        if (element.end() - element.start() == 8) return Double.longBitsToDouble(bits);
        throw new IOException("Ungültiger Zeitmaßstab.");
    }

    private JSONObject read() throws Exception {
        long size = input.size();
        // Inputs under eight bytes, or not starting with the EBML header, give an empty object
        // rather than an error.
        if (size < 8) return new JSONObject();
        Element head = element(0, size);
        // EBML header
        if (head.id() != 0x1A45DFA3) return new JSONObject();
        Element segment = null;
        for (long pos = head.end(); pos < size; ) {
            Element child = element(pos, size);
            // Segment
            if (child.id() == 0x18538067) { segment = child; break; }
            // Only the Segment may have unknown size here, since another such element has no end
            // to skip to.
            if (child.unknown()) throw new IOException("Unbekannte Containerlänge.");
            pos = child.end();
        }
        if (segment != null) segment(segment);
        JSONObject result = Json.object(
            "timeline_elements", steps,
            "last_timestamp_ms", lastTimestamp / 1_000_000d
        );
        // duration_ms needs some video, no unresolved video block, and no block of any track
        // starting after the last video frame ends. Values are nanoseconds, so dividing by
        // 1_000_000 gives milliseconds.
        if (!unresolvedVideo && videoEnd > 0 && lastTimestamp <= videoEnd) {
            result.put("duration_ms", Math.round(videoEnd / 1_000_000d))
                .put("duration_basis", "video_packet_timeline");
        }
        return result;
    }

    private void segment(Element segment) throws Exception {
        long pos = segment.start();
        while (pos < segment.end()) {
            Element child = element(pos, segment.end());
            if (child.id() == 0x1549A966L) {
                // Info: TimestampScale
                for (long position = child.start(); position < child.end(); ) {
                    Element nested = element(position, child.end());
                    if (nested.id() == 0x2AD7B1L) ticks = uint(nested);
                    position = nested.end();
                }
            } else if (child.id() == 0x1654AE6BL) {
                // Tracks: TrackEntry
                for (long position = child.start(); position < child.end(); ) {
                    Element nested = element(position, child.end());
                    if (nested.id() == 0xAEL) track(nested);
                    position = nested.end();
                }
            } else if (child.id() == 0x1F43B675L) {
                // Cluster
                pos = cluster(child);
                // cluster returns where the next sibling begins, which for an unknown-size cluster
                // lies inside it, so the unknown-size check below is skipped.
                continue;
            }
            if (child.unknown()) throw new IOException("Unbekannte Elementlänge.");
            pos = child.end();
        }
    }

    private void track(Element track) throws Exception {
        Track item = new Track();
        for (long pos = track.start(); pos < track.end(); ) {
            Element child = element(pos, track.end());
            if (child.id() == 0xD7L) item.id = uint(child);
            else if (child.id() == 0x83L) item.type = uint(child);
            else if (child.id() == 0x23E383L) item.defaultNs = uint(child);
            else if (child.id() == 0x56AAL) item.delay = uint(child);
            else if (child.id() == 0x23314FL) item.scale = floating(child);
            pos = child.end();
        }
        // Entries lacking a track number, or with a non-positive or non-finite scale, are dropped,
        // so their blocks later fail as unknown tracks; a repeated number replaces the earlier
        // entry.
        if (item.id > 0 && item.scale > 0 && Double.isFinite(item.scale)) tracks.put(item.id, item);
    }

    private long cluster(Element cluster) throws Exception {
        // Blocks read before the cluster's Timestamp element use 0.
        long clusterTime = 0;
        for (long pos = cluster.start(); pos < cluster.end(); ) {
            Element child = element(pos, cluster.end());
            // A cluster of unknown size ends where the next top-level element begins
            if (cluster.unknown() && Set.of(0x1F43B675L, 0x1549A966L, 0x1654AE6BL,
                0x1C53BB6BL, 0x1254C367L, 0x1941A469L, 0x1043A770L, 0x114D9B74L).contains(child.id()))
                return pos;
            if (child.id() == 0xE7L) clusterTime = uint(child);
            else if (child.id() == 0xA3L) block(child, clusterTime, -1);
            else if (child.id() == 0xA0L) {
                Element value = null;
                // -1 marks a missing BlockDuration, so block falls back to the track default.
                long duration = -1;
                for (long position = child.start(); position < child.end(); ) {
                    Element nested = element(position, child.end());
                    if (nested.id() == 0xA1L) value = nested;
                    else if (nested.id() == 0x9BL) duration = uint(nested);
                    position = nested.end();
                }
                if (value != null) block(value, clusterTime, duration);
            }
            if (child.unknown()) throw new IOException("Unbekannte Blocklänge.");
            pos = child.end();
        }
        return cluster.end();
    }

    private void block(Element block, long clusterTime, long duration) throws Exception {
        long[] trackId = vint(block.start(), false);
        long timecodePosition = block.start() + trackId[1];
        // A block holds the track-number vint, a two-byte relative timecode and a flags byte, so
        // at least three bytes must follow the number.
        long flagsPosition = timecodePosition + 2;
        if (flagsPosition + 1 > block.end()) throw new IOException("Unvollständiger Medienblock.");
        Track track = tracks.get(trackId[0]);
        if (track == null) throw new IOException("Unbekannte Medienspur.");
        // The short cast makes the timecode signed: bytes 0xFF 0xFE give -2.
        short raw = (short) ((input.byteAt(timecodePosition) << 8) | input.byteAt(timecodePosition + 1));
        int frames = 1;
        // Lacing bits set: the next byte holds the frame count minus one
        if ((input.byteAt(flagsPosition) & 6) != 0) {
            if (flagsPosition + 2 > block.end()) throw new IOException("Unvollständige Bildfolge.");
            frames = input.byteAt(flagsPosition + 1) + 1;
        }
        // Cluster time 1000, raw -2, track scale 1, ticks 1_000_000 and delay 0 give 998_000_000
        // ns; lastTimestamp starts at 0, so negative results never lower it.
        double timestamp = (clusterTime + raw * track.scale) * ticks - track.delay;
        lastTimestamp = Math.max(lastTimestamp, timestamp);
        if (track.type == 1) {
            // Type 1 is video. BlockDuration is in ticks like the timecode; without it the
            // per-frame default is multiplied by the frame count, e.g. 40_000_000 times 3 frames
            // is 120_000_000.
            double blockDuration = duration >= 0 ? duration * track.scale * ticks
                : (double) track.defaultNs * frames;
            if (blockDuration <= 0) { unresolvedVideo = true; return; }
            videoEnd = Math.max(videoEnd, timestamp + blockDuration);
        }
    }

    /**
     * start is the payload's first byte and end is exclusive; for an unknown size, end is the
     * parent's limit.
     */
    private record Element(long id, long start, long end, boolean unknown) {}

    /**
     * Zero means unset; scale 1 leaves timecodes unscaled when no TrackTimestampScale is given.
     */
    private static final class Track {
        long id;
        long type;
        long defaultNs;
        long delay;
        double scale = 1;
    }
}
