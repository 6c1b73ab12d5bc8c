/*
 * Checks ByteRange.parse against a 1000-byte resource: no header gives the whole, non-partial
 * range, and suffix and over-long ranges resolve against that size. Multiple or unsatisfiable
 * ranges throw IllegalArgumentException.
 */
package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteRangeTest {
  @Test
  public void resolvesOpenSuffixAndClampedRanges() {
    var whole = ByteRange.parse(null, 1000);
    assertFalse(whole.partial);
    assertEquals(1000, whole.length());
    // The last 200 of 1000 bytes: start 1000 - 200 = 800, end 999.
    var suffix = ByteRange.parse("bytes=-200", 1000);
    assertEquals(800, suffix.start);
    assertEquals(999, suffix.end);
    // The end 5000 is clamped to 999, so 900..999 holds 100 bytes.
    var clamped = ByteRange.parse("bytes=900-5000", 1000);
    assertTrue(clamped.partial);
    assertEquals(100, clamped.length());
  }

  @Test
  public void refusesMultipleAndUnsatisfiableRanges() {
    assertThrows(IllegalArgumentException.class, () -> ByteRange.parse("bytes=0-1,5-6", 1000));
    assertThrows(IllegalArgumentException.class, () -> ByteRange.parse("bytes=1000-", 1000));
    assertThrows(IllegalArgumentException.class, () -> ByteRange.parse("bytes=-0", 1000));
  }
}
