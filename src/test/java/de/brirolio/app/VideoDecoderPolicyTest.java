package de.brirolio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VideoDecoderPolicyTest {
  private static byte[] header(String text, int at) {
    byte[] buffer = new byte[4096];
    System.arraycopy(new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, 0, buffer, 0, 4);
    byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(bytes, 0, buffer, at, bytes.length);
    return buffer;
  }

  @Test
  public void marksVc1InMatroskaOnly() throws Exception {
    assertTrue(VideoDecoderPolicy.vc1(header("V_VC1", 200), 4096));
    // A VfW track is VC-1 only when its four-CC follows the codec id closely.
    String vfw = "V_MS/VFW/FOURCC" + "\0".repeat(40);
    assertTrue(VideoDecoderPolicy.vc1(header(vfw + "WVC1", 200), 4096));
    assertFalse(VideoDecoderPolicy.vc1(header(vfw + "\0".repeat(100) + "WVC1", 200), 4096));
    // Only the bytes read count, and only in a Matroska file.
    assertFalse(VideoDecoderPolicy.vc1(header("V_VC1", 200), 200));
    byte[] other = header("V_VC1", 200);
    other[0] = 0;
    assertFalse(VideoDecoderPolicy.vc1(other, 4096));
  }
}
