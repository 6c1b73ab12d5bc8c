/*
 * Checks that MatroskaTimeline reads a film's duration from bytes in memory and refuses a
 * truncated file. makeMedia builds the sample media once and loads the film, and read wraps a byte
 * array as a Source. One test copies the film through ffmpeg into a segment of unknown size and
 * expects the same duration; the other cuts the file in half.
 */
package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatroskaTimelineTest {
  private static final String FILMS = "/tmp/brirolio-nas/medien/Filme/";
  private static byte[] film;

  /** stubs/nas.sh makes the sample media, as for the NAS tests. */
  @BeforeClass
  public static void makeMedia() throws Exception {
    Household.nas();
    film = Files.readAllBytes(Path.of(FILMS, "Der kleine Testfilm (2021)", "Der kleine Testfilm (2021).mkv"));
  }

  private static JSONObject read(byte[] data) throws Exception {
    return MatroskaTimeline.read(new MatroskaTimeline.Source() {
      @Override public long size() { return data.length; }
      // Masking with 0xff turns Java's signed bytes into 0 to 255, so byte -1 is served as 255.
      @Override public int byteAt(long position) { return data[(int) position] & 0xff; }
      @Override public void check() {}
    });
  }

  @Test
  public void aStreamedRecordingOfUnknownSizeGivesTheSameDuration() throws Exception {
    // Written to a pipe, Matroska leaves the segment's size unknown: it runs to the end of the file.
    Process copy = new ProcessBuilder("ffmpeg", "-v", "error", "-i", "pipe:0", "-c", "copy",
        "-f", "matroska", "pipe:1").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try (var input = copy.getOutputStream()) { input.write(film); }
    byte[] streamed = copy.getInputStream().readAllBytes();
    assertEquals(0, copy.waitFor());
    long duration = read(film).getLong("duration_ms");
    // The sample runs about three seconds; the delta of 100 accepts 2900 to 3100 ms.
    assertEquals(3000, duration, 100);
    assertEquals(duration, read(streamed).getLong("duration_ms"));
  }

  @Test
  public void refusesAFileCutShort() throws Exception {
    IOException cut = assertThrows(IOException.class, () -> read(Arrays.copyOf(film, film.length / 2)));
    assertEquals("Der Container ist unvollständig.", cut.getMessage());
  }
}
