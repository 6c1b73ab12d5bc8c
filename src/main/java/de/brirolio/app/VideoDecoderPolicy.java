package de.brirolio.app;

import com.hierynomus.smbj.share.File;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Detects Matroska files carrying a VC-1 video track and marks them as needing
 * software video decoding.
 *
 * <p>A VC-1 track is recognised either by the {@code V_VC1} codec id or by a
 * {@code V_MS/VFW/FOURCC} codec id followed closely by the {@code WVC1} four-CC.
 * Any read failure leaves {@code software_video_required} unset.
 */
final class VideoDecoderPolicy {
    static boolean vc1(byte[] buf, int length) {
        // EBML magic 1A 45 DF A3 marks a Matroska/WebM file
        if (length < 4 || buf[0] != 0x1A || buf[1] != 0x45 ||
                (buf[2] & 0xFF) != 0xDF || (buf[3] & 0xFF) != 0xA3) return false;
        // ISO-8859-1 maps each byte to one char, so indices equal byte offsets and decoding never
        // fails.
        final String hay = new String(buf, 0, length, StandardCharsets.ISO_8859_1);
        for (int p = hay.indexOf("V_MS/VFW/FOURCC"); p >= 0;
             p = hay.indexOf("V_MS/VFW/FOURCC", p + 1)) {
            int position = hay.indexOf("WVC1", p + 14);
            // position > p also rejects -1; WVC1 must begin within 128 chars of the codec id.
            if (position > p && position < p + 128) return true;
        }
        return hay.contains("V_VC1");
    }

    static void inspect(JSONObject out, File file) {
        try {
            byte[] buf = new byte[65536];
            // Only the first 64 KiB are scanned, and only the returned byte count is examined.
            if (vc1(buf, file.read(buf, 0L, 0, 65536)))
                out.put("software_video_required", true);
        } catch (Exception ignored) {}
    }
}
