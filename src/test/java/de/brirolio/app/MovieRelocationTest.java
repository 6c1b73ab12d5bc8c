package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bridge's movie-relocation route against the NAS of stubs/nas.sh. The film was renamed into a
 * folder of its own inside a source that only this test uses; the household that answers the
 * library routes keeps what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieRelocationTest {
  private static JSONObject connection;
  private final List<JSONObject> sent = new ArrayList<>();
  private Path folder;
  private File moved;
  private Bridge bridge;

  @BeforeClass
  public static void startNas() throws Exception {
    Process nas = new ProcessBuilder("bash", "stubs/nas.sh", "start")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String printed = new String(nas.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, nas.waitFor());
    connection = new JSONObject(printed);
  }

  @Before
  public void household() throws Exception {
    // A dot folder, which the inventory and library checks of other tests pass over.
    String name = ".umzug-" + UUID.randomUUID().toString().substring(0, 8);
    folder = Path.of(System.getenv().getOrDefault("NAS_DIR", "/tmp/brirolio-nas"), "medien", name);
    moved = folder.resolve("Der kleine Testfilm (2021)/Der kleine Testfilm (2021).mkv").toFile();
    Files.createDirectories(moved.toPath().getParent());
    Files.write(moved.toPath(), new byte[4096]);
    assertTrue(moved.setLastModified(1_704_110_400_000L));
    String root = connection.getString("path") + "\\" + name;
    BrirolioApp app = (BrirolioApp) RuntimeEnvironment.getApplication();
    app.activeToken = "admin-token";
    app.activeProfile = "admin";
    app.activeAdmin = true;
    E2eeRouter.Session library = new E2eeRouter.Session() {
      @Override
      public JSONObject route(String path, String method, JSONObject body, String token) throws Exception {
        sent.add(Json.object("path", path, "body", body));
        if (path.equals("/api/device/nas-connections")) return Json.object("ok", true, "connections",
            new JSONArray().put(Json.object("source_id", "filme",
                "connection", new JSONObject(connection.toString()).put("path", root))));
        if (path.equals("/api/library/movie-relocation?item_id=film&file_id=datei")) return Json.object(
            "ok", true, "item_id", "film", "file_id", "datei", "title", "Der kleine Testfilm",
            "revision", "a".repeat(64), "file", Json.object("id", "datei", "source_id", "filme",
                "relative_path", "Der kleine Testfilm.mkv", "root", root, "size", 4096, "mtime", 1.6e9),
            "sources", new JSONArray().put(Json.object("id", "filme", "name", "Filme", "kind", "movie",
                "windows_path", root)));
        if (path.endsWith("/prepare")) return Json.object("ok", true, "verification_token", "ticket",
            "confirmation", Json.object("original_item_id", "film", "original_file_id", "datei",
                "occupied_item_id", "doppelt", "occupied_file_id", "doppelt-datei"));
        return Json.object("ok", true, "relocated", true);
      }

      @Override
      public void clearProfiles() {}

      @Override
      public boolean legacyOnline() {
        return false;
      }

      @Override
      public void close() {}
    };
    // The household is reached where the app reaches it: through the router of its API client.
    app.api.nativeRouter = new E2eeRouter(() -> new E2eeRouter.Identity(ApiClient.SERVER,
        "0123456789abcdef0123456789abcdef", "device", 0, false), identity -> library);
    bridge = new Bridge(null, app);
  }

  @After
  public void removeFolder() throws IOException {
    try (var files = Files.walk(folder)) {
      files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    }
  }

  private JSONObject post(String action, JSONObject body, String token) throws Exception {
    return bridge.request(Json.object("path", "/api/local/movie-relocation/" + action,
        "method", "POST", "token", token, "body", body));
  }

  /** Searches, and chooses the one file found, as the page sends it back. */
  private JSONObject search() throws Exception {
    JSONObject found = post("search", Json.object("item_id", "film", "file_id", "datei"), "admin-token");
    JSONArray matches = found.getJSONArray("matches");
    assertEquals(1, matches.length());
    assertEquals("Der kleine Testfilm (2021)/Der kleine Testfilm (2021).mkv",
        matches.getJSONObject(0).getString("relative_path"));
    return Json.object("run_id", found.getString("run_id"), "target", matches.getJSONObject(0));
  }

  /** What the last request to the library carried: the NAS checks made just before it. */
  private JSONObject committed(String path) throws Exception {
    JSONObject last = sent.get(sent.size() - 1);
    assertEquals(path, last.getString("path"));
    JSONObject body = last.getJSONObject("body");
    JSONObject verification = body.getJSONObject("verification");
    assertEquals("Der kleine Testfilm.mkv", verification.getJSONObject("old").getString("relative_path"));
    assertEquals("missing", verification.getJSONObject("old").getString("status"));
    JSONObject target = verification.getJSONObject("target");
    assertEquals("present", target.getString("status"));
    assertEquals(4096, target.getLong("size"));
    assertEquals(1_704_110_400, target.getDouble("mtime"), 0);
    assertEquals("ticket", body.getString("verification_token"));
    return body;
  }

  @Test
  public void relocatesTheRenamedFile() throws Exception {
    JSONObject chosen = search();
    JSONObject prepared = post("prepare", chosen, "admin-token");
    assertFalse(prepared.has("verification_token"));
    assertEquals("Der kleine Testfilm (2021)/Der kleine Testfilm (2021).mkv", sent.get(sent.size() - 1)
        .getJSONObject("body").getJSONObject("target").getString("relative_path"));
    assertTrue(post("confirm", Json.object("run_id", chosen.getString("run_id"), "confirmed", true),
        "admin-token").getBoolean("relocated"));
    committed("/api/library/movie-relocate");
  }

  @Test
  public void repairsAgainstTheEntryThatHoldsTheFile() throws Exception {
    JSONObject chosen = search();
    post("repair-prepare", chosen, "admin-token");
    assertEquals(1, sent.get(sent.size() - 1).getJSONObject("body").getInt("repair_version"));
    post("repair-confirm", Json.object("run_id", chosen.getString("run_id"), "confirmed", true),
        "admin-token");
    JSONObject body = committed("/api/library/movie-relocation/repair/commit");
    assertTrue(body.getBoolean("repair_confirmed"));
    assertEquals("doppelt-datei", body.getJSONObject("confirmation").getString("occupied_file_id"));
  }

  @Test
  public void refusesForeignOwnersUnpreparedAndChangedFiles() throws Exception {
    JSONObject target = search();
    String run = target.getString("run_id");
    JSONObject confirm = Json.object("run_id", run, "confirmed", true);
    assertEquals("nothing_prepared", post("confirm", confirm, "admin-token").getString("code"));
    IOException foreign = assertThrows(IOException.class, () -> post("prepare", target, "other-token"));
    assertEquals("Bitte dein Verwaltungsprofil erneut anmelden.", foreign.getMessage());
    post("prepare", target, "admin-token");
    post("discard", Json.object("run_id", run), "admin-token");
    assertEquals("nothing_prepared", post("confirm", confirm, "admin-token").getString("code"));
    post("prepare", target, "admin-token");
    assertTrue(moved.setLastModified(1_704_110_460_000L));
    JSONObject changed = post("confirm", confirm, "admin-token");
    assertEquals("target_changed", changed.getString("code"));
    assertEquals("refresh", changed.getString("action"));
    for (JSONObject request : sent) assertFalse(request.getString("path").equals("/api/library/movie-relocate"));
  }
}
