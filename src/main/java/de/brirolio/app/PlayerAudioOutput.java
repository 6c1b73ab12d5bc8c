/*
 * Chooses the audio output mode from Android's audio devices. On API 33 and above it asks which
 * devices media movie playback is routed to; otherwise, or if that list is empty or the call
 * fails, it takes all output devices. Each device is reduced to its type, its largest channel
 * count and a bit mask of the compressed formats it supports, and choose turns that list into
 * stereo, multichannel PCM or encoded passthrough with the supported mask.
 */
package de.brirolio.app;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PlayerAudioOutput {
    static Output current(AudioManager manager, boolean pcmOnly) {
        List<AudioDeviceInfo> actual = Collections.emptyList();
        var explicit = false;
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                actual = manager.getAudioDevicesForAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
                // The route counts as explicit only if it names at least one device.
                explicit = !actual.isEmpty();
            } catch (RuntimeException ignored) {}
        }
        var candidates = explicit ? actual : Arrays.asList(manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        var devices = new ArrayList<Device>();
        for (var device : candidates) {
            var channels = 2;
            // Starts at 2, so a device that reports no channel counts is treated as stereo.
            for (var count : device.getChannelCounts()) channels = Math.max(channels, count);
            // Bit mask of supported compressed formats, one bit per encoding constant.
            long encodings = 0;
            for (var encoding : device.getEncodings()) if (encoding == AudioFormat.ENCODING_AC3 || encoding == AudioFormat.ENCODING_E_AC3 || encoding == AudioFormat.ENCODING_DTS || encoding == AudioFormat.ENCODING_DTS_HD || encoding == AudioFormat.ENCODING_DOLBY_TRUEHD) encodings |= 1L << encoding;
            devices.add(new Device(device.getType(), channels, encodings));
        }
        return choose(devices, explicit, pcmOnly);
    }

    static Output choose(List<Device> devices, boolean explicitRoute, boolean pcmOnly) {
        // Without an explicit route, any headphone, headset, hearing aid or Bluetooth device
        // forces stereo.
        if (!explicitRoute) for (var device : devices) if (personal(device.type)) return new Output("stereo", true);
        Device best = null;
        // The surround-capable device with the most channels wins; on an explicit route, any other
        // kind of device forces stereo.
        for (var device : devices) if (surroundCapable(device.type)) { if (best == null || device.channels > best.channels) best = device; } else if (explicitRoute) return new Output("stereo", true);
        if (best == null) return new Output("stereo", true);
        var stereo = best.channels <= 2;
        // pcmOnly, a device that is not HDMI, or an empty format mask gives PCM: a 6-channel USB
        // device gives "pcm" with stereo false, and a 2-channel one gives "stereo".
        if (pcmOnly || !hdmi(best.type) || best.encodings == 0) return new Output(stereo ? "stereo" : "pcm", stereo);
        // An HDMI device with 8 channels and a non-empty mask, without pcmOnly, gives "encoded:"
        // followed by the mask, with stereo false.
        return new Output("encoded:" + best.encodings, stereo);
    }

    static boolean surroundCapable(int type) { return hdmi(type) || type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_USB_ACCESSORY || type == AudioDeviceInfo.TYPE_LINE_DIGITAL; }
    static boolean hdmi(int type) { return type == AudioDeviceInfo.TYPE_HDMI || type == AudioDeviceInfo.TYPE_HDMI_ARC || type == AudioDeviceInfo.TYPE_HDMI_EARC; }
    static boolean personal(int type) { return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER || type == AudioDeviceInfo.TYPE_HEARING_AID || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_BLE_BROADCAST; }

    record Device(int type, int channels, long encodings) {}
    /**
     * device names the mode, and stereo tells whether output is limited to two channels.
     */
    record Output(String device, boolean stereo) {}
}
