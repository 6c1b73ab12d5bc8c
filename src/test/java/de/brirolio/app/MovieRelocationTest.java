package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
    // With its year, which a repair requires of both entries.
    Path original = films.resolve(title + " (2021).mkv");
    Files.createDirectories(films);
    // A size of its own, so the search finds no sample film of the same size.
    Files.write(original, new byte[40_000 + (int) (Math.random() * 10_000)]);
    // Old enough to be past the settle time for files still being copied.
    assertTrue(original.toFile().setLastModified(1_704_110_400_000L));
    household.library();
    settled();
    film = household.item(title);
    Files.createDirectories(moved.getParent());
    Files.move(original, moved);
  }

  @After
  public void removeFilm() throws IOException {
    Files.deleteIfExists(films.resolve(title + " (2021).mkv"));
    if (!Files.exists(moved.getParent())) return;
    try (var files = Files.walk(moved.getParent())) {
      files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    }
  }

  /**
   * The scan starts the automatic match in the background, which changes the entries once more;
   * the library counts as settled once it has stayed as it is for two seconds.
   */
  private JSONArray settled() throws Exception {
    JSONArray items = new JSONArray();
    for (String last = null; !items.toString().equals(last); Thread.sleep(2000)) {
      last = items.toString();
      items = household.page("GET", "/api/central/library", null).getJSONArray("items");
    }
    return items;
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

  /**
   * Prepares the chosen file. The automatic match that the scan starts in the background may still
   * change the entry, which the app answers with selection_changed and the page with a new search;
   * the chosen run is then updated in place.
   */
  private JSONObject prepare(JSONObject chosen) throws Exception {
    for (int attempt = 0; ; attempt++) {
      JSONObject prepared = post("prepare", chosen);
      if (!"selection_changed".equals(prepared.optString("code")) || attempt == 10) return prepared;
      Thread.sleep(500);
      JSONObject again = search(household.item(title));
      chosen.put("run_id", again.getString("run_id")).put("target", again.getJSONObject("target"));
    }
  }

  private String relativePath(JSONObject entry) throws Exception {
    return entry.getJSONArray("files").getJSONObject(0).getString("relative_path");
  }

  @Test
  public void relocatesTheRenamedFile() throws Exception {
    JSONObject chosen = search(film);
    JSONObject prepared = prepare(chosen);
    assertTrue(prepared.toString(), prepared.getBoolean("ok"));
    assertFalse(prepared.has("verification_token"));
    JSONObject confirmed = post("confirm", Json.object("run_id", chosen.getString("run_id"), "confirmed", true));
    assertTrue(confirmed.toString(), confirmed.getBoolean("ok"));
    assertEquals(title + " (2021)/" + title + " (2021).mkv", relativePath(household.item(title)));
  }

  /**
   * A repair needs a second entry at the found file with the same name, size, mtime, year and
   * catalog match. The scan adds one only under another title and name, so the film is first
   * relocated to a copy named like it, and the copy then removed.
   */
  @Test
  public void repairsAgainstTheEntryThatHoldsTheFile() throws Exception {
    Path occupied = moved.resolveSibling(title + " Neu (2021).mkv");
    Path copy = moved.resolveSibling("Kopie/" + occupied.getFileName());
    Files.move(moved, occupied);
    // A minute younger, so the scan adds it as a film of its own rather than the moved one.
    assertTrue(occupied.toFile().setLastModified(1_704_110_460_000L));
    household.scan();
    JSONArray items = settled();
    JSONObject other = null;
    for (int index = 0; index < items.length(); index++)
      if (relativePath(items.getJSONObject(index)).endsWith(" Neu (2021).mkv")) other = items.getJSONObject(index);
    Files.createDirectories(copy.getParent());
    Files.copy(occupied, copy, StandardCopyOption.COPY_ATTRIBUTES);
    JSONObject ids = Json.object("item_id", film.getString("id"),
        "file_id", film.getJSONArray("files").getJSONObject(0).getString("id"));
    JSONObject found = post("search", ids);
    JSONArray matches = found.getJSONArray("matches");
    JSONObject chosen = Json.object("run_id", found.getString("run_id"), "target", matches.getJSONObject(
        matches.getJSONObject(0).getString("relative_path").contains("Kopie") ? 0 : 1));
    JSONObject moving = post("prepare", chosen);
    assertTrue(found + " " + moving, moving.getBoolean("ok"));
    assertTrue(post("confirm", Json.object("run_id", chosen.getString("run_id"), "confirmed", true)).getBoolean("ok"));
    Files.delete(copy);
    // Both as the same catalog film; retried while the background matching changes the entry.
    for (JSONObject item : new JSONObject[] {film, other}) household.await(() -> household.page("POST",
        "/api/central/rematch", Json.object("item_id", item.getString("id"), "type", "movie", "tmdb_id", 910001))
        .optBoolean("ok") ? true : null);
    settled();
    found = post("search", ids);
    assertEquals(found.toString(), 1, found.getJSONArray("matches").length());
    chosen = Json.object("run_id", found.getString("run_id"), "target", found.getJSONArray("matches").getJSONObject(0));
    JSONObject prepared = post("repair-prepare", chosen);
    assertTrue(prepared.toString(), prepared.getBoolean("ok"));
    JSONObject repaired = post("repair-confirm", Json.object("run_id", chosen.getString("run_id"), "confirmed", true));
    assertTrue(repaired.toString(), repaired.getBoolean("ok"));
    assertEquals(other.getString("id"), repaired.getString("removed_item_id"));
    items = household.page("GET", "/api/central/library", null).getJSONArray("items");
    for (int index = 0; index < items.length(); index++) {
      assertFalse(items.getJSONObject(index).getString("id").equals(other.getString("id")));
      if (items.getJSONObject(index).getString("id").equals(film.getString("id")))
        assertEquals(title + " (2021)/" + occupied.getFileName(), relativePath(items.getJSONObject(index)));
    }
  }

  @Test
  public void refusesForeignOwnersUnpreparedAndChangedFiles() throws Exception {
    JSONObject target = search(film);
    JSONObject confirm = Json.object("run_id", target.getString("run_id"), "confirmed", true);
    assertEquals("nothing_prepared", post("confirm", confirm).getString("code"));
    JSONObject foreign = household.host.request("test", Json.object("id", "test",
        "path", "/api/local/movie-relocation/prepare", "method", "POST", "body", target, "token", "other").toString());
    assertEquals("Bitte dein Verwaltungsprofil erneut anmelden.", foreign.getString("error"));
    JSONObject prepared = prepare(target);
    assertTrue(prepared.toString(), prepared.getBoolean("ok"));
    confirm.put("run_id", target.getString("run_id"));
    post("discard", Json.object("run_id", target.getString("run_id")));
    assertEquals("nothing_prepared", post("confirm", confirm).getString("code"));
    JSONObject again = prepare(target);
    assertTrue(again.toString(), again.getBoolean("ok"));
    confirm.put("run_id", target.getString("run_id"));
    assertTrue(moved.toFile().setLastModified(1_704_110_460_000L));
    JSONObject changed = post("confirm", confirm);
    assertEquals("target_changed", changed.getString("code"));
    assertEquals("refresh", changed.getString("action"));
    assertEquals(title + " (2021).mkv", relativePath(household.item(title)));
  }
}
