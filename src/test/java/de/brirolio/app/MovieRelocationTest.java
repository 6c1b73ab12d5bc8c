package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Bridge's movie-relocation route in an encrypted household whose film source is the NAS of
 * stubs/nas.sh. The test's own film, beside the samples so that other runs keep theirs where they
 * are, is scanned into the library and then renamed into a folder of its own on the NAS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class MovieRelocationTest {
  /** Letters only, which the title parser keeps as one word. */
  private final String title = "Umzug " + UUID.randomUUID().toString().substring(0, 8).chars()
      .collect(StringBuilder::new, (name, digit) -> name.append((char) ('k' + digit % 16)), StringBuilder::append);
  private final Path films = Path.of(System.getenv().getOrDefault("NAS_DIR", "/tmp/brirolio-nas"), "medien", "Filme");
  private final Path moved = films.resolve(title + " (2021)/" + title + " (2021).mkv");
  private Household household;
  private JSONObject film;

  @Before
  public void library() throws Exception {
    household = Household.encrypted();
    Path original = films.resolve(title + ".mkv");
    Files.createDirectories(films);
    // A size of its own, so the search finds no sample film of the same size.
    Files.write(original, new byte[40_000 + (int) (Math.random() * 10_000)]);
    // Old enough to be past the settle time for files still being copied.
    assertTrue(original.toFile().setLastModified(1_704_110_400_000L));
    household.library();
    film = household.item(title);
    Files.createDirectories(moved.getParent());
    Files.move(original, moved);
  }

  @After
  public void removeFilm() throws IOException {
    Files.deleteIfExists(films.resolve(title + ".mkv"));
    if (!Files.exists(moved.getParent())) return;
    try (var files = Files.walk(moved.getParent())) {
      files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    }
  }

  private JSONObject post(String action, JSONObject body) throws Exception {
    return household.page("POST", "/api/local/movie-relocation/" + action, body);
  }

  /** Searches, and chooses the one file found, as the page sends it back. */
  private JSONObject search(JSONObject entry) throws Exception {
    JSONObject found = post("search", Json.object("item_id", entry.getString("id"),
        "file_id", entry.getJSONArray("files").getJSONObject(0).getString("id")));
    JSONArray matches = found.optJSONArray("matches");
    assertTrue(found.toString(), matches != null);
    assertEquals(found.toString(), 1, matches.length());
    assertEquals(title + " (2021)/" + title + " (2021).mkv", matches.getJSONObject(0).getString("relative_path"));
    return Json.object("run_id", found.getString("run_id"), "target", matches.getJSONObject(0));
  }

  private String relativePath(JSONObject entry) throws Exception {
    return entry.getJSONArray("files").getJSONObject(0).getString("relative_path");
  }

  @Test
  public void relocatesTheRenamedFile() throws Exception {
    JSONObject chosen = search(film);
    JSONObject prepared = post("prepare", chosen);
    assertTrue(prepared.toString(), prepared.getBoolean("ok"));
    assertFalse(prepared.has("verification_token"));
    JSONObject confirmed = post("confirm", Json.object("run_id", chosen.getString("run_id"), "confirmed", true));
    assertTrue(confirmed.toString(), confirmed.getBoolean("ok"));
    assertEquals(title + " (2021)/" + title + " (2021).mkv", relativePath(household.item(title)));
  }

  @Test
  public void refusesForeignOwnersUnpreparedAndChangedFiles() throws Exception {
    JSONObject target = search(film);
    JSONObject confirm = Json.object("run_id", target.getString("run_id"), "confirmed", true);
    assertEquals("nothing_prepared", post("confirm", confirm).getString("code"));
    JSONObject foreign = household.host.request("test", Json.object("id", "test",
        "path", "/api/local/movie-relocation/prepare", "method", "POST", "body", target, "token", "other").toString());
    assertEquals("Bitte dein Verwaltungsprofil erneut anmelden.", foreign.getString("error"));
    JSONObject prepared = post("prepare", target);
    assertTrue(prepared.toString(), prepared.getBoolean("ok"));
    post("discard", Json.object("run_id", target.getString("run_id")));
    assertEquals("nothing_prepared", post("confirm", confirm).getString("code"));
    JSONObject again = post("prepare", target);
    assertTrue(again.toString(), again.getBoolean("ok"));
    assertTrue(moved.toFile().setLastModified(1_704_110_460_000L));
    JSONObject changed = post("confirm", confirm);
    assertEquals("target_changed", changed.getString("code"));
    assertEquals("refresh", changed.getString("action"));
    assertEquals(title + ".mkv", relativePath(household.item(title)));
  }
}
