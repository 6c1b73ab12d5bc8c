package de.brirolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class PlayerOverlayTest {
  /** The NAS connection that stubs/nas.sh prints; episode 2 of the season lies on it. */
  private static JSONObject nas;
  private MainActivity activity;
  private BrirolioApp app;
  /** Files in the order PlaybackLaunch asked for them. */
  private final List<String> prepared = new CopyOnWriteArrayList<>();

  @BeforeClass
  public static void startNas() throws Exception {
    nas = Household.nas();
  }

  /** The stand-in for PlaybackLaunch's preparation, for the player's own rules. */
  private void openProfile() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    app = activity.app;
    // Robolectric draws no frames; this stands for the splash's first one, after which the
    // activity opens its WebView.
    activity.root.getViewTreeObserver().dispatchOnDraw();
    until(() -> activity.web != null);
    app.activeToken = "token";
    app.activeProfile = "p1";
    app.offlineSession = true;
    app.smb.runtime.put("nas:h:serien", nas);
    // A season of three episodes, described as PlaybackLaunch.prepare hands them on: episodes 1
    // and 3 downloaded, episode 2 on the NAS.
    activity.playbackLaunch = new PlaybackLaunch(activity, app, ticket -> {
      prepared.add(ticket.file());
      int episode = ticket.file().charAt(1) - '0';
      var info = Json.object("file_id", ticket.file(), "player_title", "Die Testserie · Folge " + episode,
          "duration_ms", 1_200_000, "season_end_offset_seconds", 60,
          "previous_file_id", episode > 1 ? "e" + (episode - 1) : "",
          "next_file_id", episode < 3 ? "e" + (episode + 1) : "");
      var profile = Json.object("id", "p1", "autoplay_episodes", true);
      if (episode != 2) {
        info.put("offline_file", activity.getExternalFilesDir("offline") + "/" + ticket.file() + ".mkv");
        return new PlaybackLaunch.Prepared(info, profile, null);
      }
      info.put("nas_scope", "nas:h:serien");
      return new PlaybackLaunch.Prepared(info, profile, SmbPath.parse(nas.getString("path")
          + "\\Serien\\Die Testserie\\Staffel 01\\Die Testserie S01E02.mkv"));
    });
  }

  @Test
  public void playsANasEpisodeAndADownloadedFilmAndClosesBackToTheLibrary() throws Exception {
    Household household = Household.encrypted().library();
    activity = household.host.activity;
    app = household.app;
    var episode = file(household.item("Die Testserie"), "Die Testserie S01E02.mkv");
    var player = play(household, episode);
    // libVLC reads the NAS file from the app's MediaServer; a Matroska file starts with EBML.
    var stream = player.streamUrl;
    var connection = (HttpURLConnection) new URL(stream).openConnection();
    try (InputStream body = connection.getInputStream()) {
      assertArrayEquals(new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, Arrays.copyOf(body.readAllBytes(), 4));
    }
    close(household, player);
    assertEquals(404, ((HttpURLConnection) new URL(stream).openConnection()).getResponseCode());

    // The film is matched to a catalog title and downloaded by the app's own download service,
    // which the host starts as Android does; its cover is then ready for the downloads screen.
    // While the scan's automatic match still changes the entry, the app asks to choose again.
    var item = household.item("Der kleine Testfilm");
    household.await(() -> household.page("POST", "/api/central/rematch", Json.object("item_id", item.getString("id"),
        "type", "movie", "tmdb_id", 910001)).optBoolean("ok") ? true : null);
    var film = file(item, "Der kleine Testfilm (2021).mkv");
    assertTrue(household.page("POST", "/api/local/offline", Json.object("action", "download", "file_id", film))
        .getBoolean("ok"));
    household.await(() -> "ready".equals(offline(household, film).optString("state")) ? true : null);
    household.await(() -> offline(household, film).optBoolean("cover_ready") ? true : null);
    player = play(household, film);
    assertNull(player.streamUrl);
    close(household, player);
  }

  /** The id of the entry's file of this name. */
  private static String file(JSONObject item, String name) throws Exception {
    var files = item.getJSONArray("files");
    for (int index = 0; index < files.length(); index++)
      if (files.getJSONObject(index).getString("relative_path").endsWith(name))
        return files.getJSONObject(index).getString("id");
    throw new AssertionError(name + " is not in " + item);
  }

  private static JSONObject offline(Household household, String file) throws Exception {
    var items = household.page("POST", "/api/local/offline", Json.object("action", "status")).getJSONArray("items");
    for (int index = 0; index < items.length(); index++)
      if (items.getJSONObject(index).getString("file_id").equals(file)) return items.getJSONObject(index);
    return new JSONObject();
  }

  /** From /api/local/play to the player's status, with PlaybackLaunch preparing the file. */
  private PlayerOverlay play(Household household, String file) throws Exception {
    var started = household.page("POST", "/api/local/play", Json.object("file_id", file));
    assertTrue(started.toString(), started.getBoolean("pending"));
    var player = activity.player;
    var status = household.await(() -> {
      var now = household.page("POST", "/api/local/player", new JSONObject());
      return now.getBoolean("playing") || now.getBoolean("error") ? now : null;
    });
    assertTrue(status.toString(), status.getBoolean("playing"));
    assertEquals(file, status.getString("file_id"));
    assertEquals(View.GONE, activity.web.getVisibility());
    return player;
  }

  /** Back to the library: the player is gone and has let go of libVLC and the stream. */
  private void close(Household household, PlayerOverlay player) throws Exception {
    activity.onBackPressed();
    assertNull(activity.player);
    assertFalse(app.playing);
    assertEquals(View.VISIBLE, activity.web.getVisibility());
    assertFalse(household.page("POST", "/api/local/player", new JSONObject()).optBoolean("open"));
    app.playerCleanup.submit(() -> {}).get();
    assertFalse(player.mp.isPlaying());
  }

  @Test
  public void queuesInterimAndFinalProgressAndResumesThere() throws Exception {
    openProfile();
    var player = play("e1");
    player.mp.report(MediaPlayer.Event.TimeChanged, 300_000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    var interim = app.pendingProgress("p1", "e1");
    assertEquals(300_000, interim.getLong("position_ms"));
    assertEquals(1_200_000, interim.getLong("duration_ms"));
    assertFalse(interim.getBoolean("completed"));

    player.mp.report(MediaPlayer.Event.TimeChanged, 420_000);
    shadowOf(Looper.getMainLooper()).idle();
    activity.onBackPressed();
    assertEquals(420_000, app.pendingProgress("p1", "e1").getLong("position_ms"));
    play("e1");
    assertEquals(420_000, status().getLong("position_ms"));
  }

  @Test
  public void offersTheNextEpisodeAtTheSeasonEndPoint() throws Exception {
    openProfile();
    var player = play("e1");
    player.mp.report(MediaPlayer.Event.TimeChanged, 1_100_000);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(status().getBoolean("autoplay_pending"));
    player.mp.report(MediaPlayer.Event.TimeChanged, 1_150_000);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(status().getBoolean("autoplay_pending"));
    assertEquals("e2", status().getString("next_file_id"));

    request("/api/local/autoplay", Json.object("action", "continue"));
    until(() -> "e2".equals(player.fileId) && player.status().optBoolean("playing"));
    assertTrue(app.pendingProgress("p1", "e1").getBoolean("completed"));

    // Declined, the episode plays to its end and the player closes instead of going on.
    player.mp.report(MediaPlayer.Event.TimeChanged, 1_150_000);
    shadowOf(Looper.getMainLooper()).idle();
    request("/api/local/autoplay", Json.object("action", "stay"));
    assertFalse(status().getBoolean("autoplay_pending"));
    player.mp.report(MediaPlayer.Event.EndReached, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(activity.player);
    assertTrue(app.pendingProgress("p1", "e2").getBoolean("completed"));
    assertEquals(List.of("e1", "e2"), prepared);
  }

  @Test
  public void preparesABrokenStreamAgainAndThenLetsTheUserDecide() throws Exception {
    openProfile();
    var player = play("e3");
    for (int attempt = 2; attempt <= 3; attempt++) {
      player.mp.report(MediaPlayer.Event.EncounteredError, 0);
      int expected = attempt;
      until(() -> prepared.size() == expected && player.status().optBoolean("playing"));
    }
    assertEquals(List.of("e3", "e3", "e3"), prepared);
    player.mp.report(MediaPlayer.Event.EncounteredError, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(status().getBoolean("error"));
    assertEquals(3, prepared.size());
    player.prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(activity.player);
  }

  private PlayerOverlay play(String file) throws Exception {
    assertTrue(request("/api/local/play", Json.object("file_id", file)).getBoolean("pending"));
    var player = activity.player;
    until(() -> player.status().optBoolean("playing"));
    return player;
  }

  private JSONObject status() throws Exception {
    return request("/api/local/player", new JSONObject());
  }

  /** As the page sends it through BrirolioBridge. */
  private JSONObject request(String path, JSONObject body) throws Exception {
    return activity.bridge.request(Json.object("path", path, "method", "POST", "body", body, "token", "token"));
  }

  /** Preparation and the native stop run on the app's executors and return through the main looper. */
  private static void until(BooleanSupplier condition) throws Exception {
    for (int round = 0; round < 500 && !condition.getAsBoolean(); round++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }
}
