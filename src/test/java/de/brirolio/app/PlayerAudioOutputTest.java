package de.brirolio.app;

import static org.junit.Assert.assertEquals;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;

import java.util.List;

import org.junit.Test;

public class PlayerAudioOutputTest {
  private static final PlayerAudioOutput.Device SPEAKER = new PlayerAudioOutput.Device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, 0);
  private static final PlayerAudioOutput.Device HEADPHONES = new PlayerAudioOutput.Device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 2, 0);
  private static final long DOLBY = 1L << AudioFormat.ENCODING_AC3 | 1L << AudioFormat.ENCODING_E_AC3;
  private static final PlayerAudioOutput.Device RECEIVER = new PlayerAudioOutput.Device(AudioDeviceInfo.TYPE_HDMI, 8, DOLBY);
  private static final PlayerAudioOutput.Device USB = new PlayerAudioOutput.Device(AudioDeviceInfo.TYPE_USB_DEVICE, 6, DOLBY);

  @Test
  public void aSurroundRouteGetsPassthroughOrMultichannelPcm() {
    assertEquals(new PlayerAudioOutput.Output("encoded:" + DOLBY, false),
        PlayerAudioOutput.choose(List.of(RECEIVER), true, false));
    // The PCM setting, or a receiver that is not HDMI, keeps the channels but decodes.
    assertEquals(new PlayerAudioOutput.Output("pcm", false), PlayerAudioOutput.choose(List.of(RECEIVER), true, true));
    assertEquals(new PlayerAudioOutput.Output("pcm", false), PlayerAudioOutput.choose(List.of(SPEAKER, USB), false, false));
  }

  @Test
  public void headphonesOrAMixedRouteForceStereo() {
    // Without a known route, headphones anywhere among the outputs win over the receiver.
    assertEquals(new PlayerAudioOutput.Output("stereo", true),
        PlayerAudioOutput.choose(List.of(RECEIVER, HEADPHONES), false, false));
    // A route that also plays on the speaker gets no surround either.
    assertEquals(new PlayerAudioOutput.Output("stereo", true),
        PlayerAudioOutput.choose(List.of(RECEIVER, SPEAKER), true, false));
  }
}
