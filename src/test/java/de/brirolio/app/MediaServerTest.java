/*
 * Exercises MediaServer against the NAS that Household.nas starts, over real HTTP connections. The
 * server is made lazily once per class, with the connection stored under the scope nas:h:filme,
 * and stopped after all tests. register turns an SmbPath and that scope into a URL, and revoke
 * withdraws it. One test compares ranged reads with the local copy of the film and checks the
 * error statuses; the other shows a ReadStatus tied to a PlaybackPriority being preempted, and one
 * for a missing file being marked failed.
 */
package de.brirolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
  /**
   * Backslash separators as on the share; the local comparison turns them into slashes to find the
   * same file under /tmp.
   */
  private static final String FILM = "Filme\\Der kleine Testfilm (2021)\\Der kleine Testfilm (2021).mkv";
  private static JSONObject connection;
  private static MediaServer server;

  @BeforeClass
  public static void startNas() throws Exception {
    connection = Household.nas();
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) server.stop();
  }

  /** The server as BrirolioApp.onCreate makes it, with the film source's credentials kept. */
  private static MediaServer server() throws Exception {
    if (server == null) {
      SmbAccess smb = new SmbAccess(new SecureStore(RuntimeEnvironment.getApplication()));
      smb.runtime.put("nas:h:filme", connection);
      server = new MediaServer(smb);
    }
    return server;
  }

  private static SmbPath film() throws Exception {
    return SmbPath.parse(connection.getString("path") + "\\" + FILM);
  }

  private static HttpURLConnection request(String url, String method, String range) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
    http.setRequestMethod(method);
    if (range != null) http.setRequestProperty("Range", range);
    return http;
  }

  @Test
  public void servesTheNasFileInRangesUntilRevoked() throws Exception {
    byte[] local = Files.readAllBytes(new File("/tmp/brirolio-nas/medien/" + FILM.replace('\\', '/')).toPath());
    String url = server().register(film(), "nas:h:filme");
    HttpURLConnection part = request(url, "GET", "bytes=1000-1999");
    assertEquals(206, part.getResponseCode());
    // The range 1000-1999 is inclusive, so 1000 bytes come back, matching copyOfRange(local, 1000,
    // 2000).
    assertEquals("bytes 1000-1999/" + local.length, part.getHeaderField("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(local, 1000, 2000), part.getInputStream().readAllBytes());
    // A range that starts at the file length names no existing byte, so the answer is 416 with
    // only the total size.
    HttpURLConnection beyond = request(url, "GET", "bytes=" + local.length + "-");
    assertEquals(416, beyond.getResponseCode());
    assertEquals("bytes */" + local.length, beyond.getHeaderField("Content-Range"));
    assertEquals(405, request(url, "POST", null).getResponseCode());
    server().revoke(url);
    assertEquals(404, request(url, "GET", null).getResponseCode());
  }

  @Test
  public void playbackPausesAProbeStreamAndNasErrorsFailIt() throws Exception {
    // Runnable::run as the executor runs each handed-on task at once on the calling thread.
    PlaybackPriority priority = new PlaybackPriority(Runnable::run);
    MediaServer.ReadStatus probe = new MediaServer.ReadStatus(priority);
    String url = server().register(film(), "nas:h:filme", probe);
    // A takeover that began and ended since registration, its grace period over, still counts.
    priority.begin(this);
    priority.end(this);
    Thread.sleep(1600);
    assertEquals(503, request(url, "GET", "bytes=0-99").getResponseCode());
    // preempted without failed tells a pause for playback apart from a NAS error.
    assertTrue(probe.preempted);
    assertFalse(probe.failed);

    MediaServer.ReadStatus missing = new MediaServer.ReadStatus();
    String gone = server().register(SmbPath.parse(connection.getString("path") + "\\Filme\\fehlt.mkv"), "nas:h:filme", missing);
    // A file missing on the share also answers 503, but marks the status failed instead.
    assertEquals(503, request(gone, "GET", null).getResponseCode());
    assertTrue(missing.failed);
  }
}
