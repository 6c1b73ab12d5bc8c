package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class FrameBordersTest {
  /** A 160x90 sample as PlayerOverlay takes it: black bars above and below, a colour ramp between. */
  private static int[] letterbox(int top, int bottom) {
    int[] pixels = new int[160 * 90];
    for (int y = top; y < 90 - bottom; y++)
      for (int x = 0; x < 160; x++) pixels[y * 160 + x] = 0xff000000 | (96 + x) << 16 | 0x80 << 8 | 0x40;
    return pixels;
  }

  @Test
  public void cropsEvenBarsAndLeavesUnevenOrFlatPicturesAlone() {
    // One row of the bar is given back: 10 dark rows crop 9 of 90.
    assertEquals(new FrameBorders.Crop(0f, 9f / 90), FrameBorders.detect(letterbox(10, 10), 160, 90));
    assertNull(FrameBorders.detect(letterbox(10, 0), 160, 90));
    int[] grey = new int[160 * 90];
    Arrays.fill(grey, 0xff808080);
    assertNull(FrameBorders.detect(grey, 160, 90));
  }
}
