/*
 * Runs MetadataProbe.parse on the sample film served through a MediaServer set up as the app sets
 * it up, and expects an incomplete result instead of success. The failure's diagnostic must still
 * carry the duration from the video packet timeline near 3000 ms, no read failure, and a
 * bytes_read equal to what the server's ReadStatus counted.
 */
package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetadataProbeTest {
  private static JSONObject connection;

  @BeforeClass
  public static void startNas() throws Exception {
    connection = Household.nas();
  }

  @Test
  public void probesTheNasFilmThroughTheMediaServer() throws Exception {
    SmbAccess smb = new SmbAccess(new SecureStore(RuntimeEnvironment.getApplication()));
    smb.runtime.put("nas:h:filme", connection);
    MediaServer server = new MediaServer(smb);
    // The server is stopped in finally, so it stops even when an assertion fails.
    try {
      MediaServer.ReadStatus read = new MediaServer.ReadStatus();
      String url = server.register(SmbPath.parse(connection.getString("path")
          + "\\Filme\\Der kleine Testfilm (2021)\\Der kleine Testfilm (2021).mkv"), "nas:h:filme", read);
      MetadataFailure failure = assertThrows(MetadataFailure.class, () -> MetadataProbe.parse(
          RuntimeEnvironment.getApplication(), url, () -> {}, read));
      // The libVLC stand-in finishes no parse, so the native reader's Matroska timeline gives the
      // duration; the rest stays missing, and the probe asks for a retry.
      assertEquals("incomplete", failure.status);
      assertEquals("Die Analyse konnte nicht abgeschlossen werden. Bitte erneut versuchen.", failure.getMessage());
      JSONObject facts = failure.diagnostic.getJSONObject("facts");
      assertEquals("video_packet_timeline", facts.getString("duration_basis"));
      assertEquals(3000, facts.getLong("duration_ms"), 100);
      assertFalse(failure.diagnostic.getBoolean("read_failed"));
      // The probe's byte count must equal the length that the server's ReadStatus recorded for
      // this URL.
      assertEquals(read.length, failure.diagnostic.getLong("bytes_read"));
    } finally {
      server.stop();
    }
  }
}
