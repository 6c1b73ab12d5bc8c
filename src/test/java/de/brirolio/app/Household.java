package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the replacement's new, empty legacy household set up as on the device. The page
 * (the start's stand-in for the WebView) activates it and asks for the setup, E2eeUi prepares
 * the encrypted household and takes the saved code back, and the page creates the first profile,
 * an admin, signed in here. With library(), the admin adds the NAS's film and series folders as
 * sources, with the household's NAS login, and the scan puts their files into the library.
 * Tests that use it run with @Config(shadows = AppStart.Page.class).
 */
final class Household {
  static final String PIN = "2580";
  final AppStart.Host host;
  final BrirolioApp app;
  final String token;
  /** The NAS connection that stubs/nas.sh prints. */
  JSONObject nas;

  private Household(AppStart.Host host, BrirolioApp app, String token) {
    this.host = host;
    this.app = app;
    this.token = token;
  }

  static Household encrypted() throws Exception {
    // The page's messages go to this activity only, not to those of earlier tests.
    WebViewCompat.LISTENERS.clear();
    String activation = CentralStub.fresh();
    AppStart.Host host = new AppStart.Host();
    host.open();
    Household household = new Household(host, (BrirolioApp) RuntimeEnvironment.getApplication(), "");
    assertTrue(household.page("POST", "/api/local/activation", Json.object("code", activation)).getBoolean("ok"));
    assertEquals("encrypted_setup_required", household.page("POST", "/api/central/setup",
        Json.object("name", "Anna", "pin", PIN)).getString("code"));
    String code = household.await(() -> text("CKR1.")).getText().toString();
    household.await(() -> text("Gesicherten Code prüfen"));
    host.control(Json.object("type", new JSONArray().put(code), "press", "Gesicherten Code prüfen"));
    // Once the household is encrypted, E2eeUi leaves for the profile selection.
    household.await(() -> host.activity.encryptedUi.dialog == null ? true : null);
    JSONObject login = household.page("POST", "/api/central/setup", Json.object("name", "Anna", "pin", PIN));
    return new Household(host, household.app, login.getString("token"));
  }

  /** Starts the NAS unless it runs, and gives the connection that stubs/nas.sh prints. */
  static JSONObject nas() throws Exception {
    Process start = new ProcessBuilder("bash", "stubs/nas.sh", "start")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    JSONObject connection = new JSONObject(new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(0, start.waitFor());
    return connection;
  }

  /** The film and series folders of the NAS as sources, scanned into the library. */
  Household library() throws Exception {
    nas = nas();
    JSONArray sources = new JSONArray();
    for (String name : new String[] {"Filme", "Serien"}) sources.put(Json.object("id", name.toLowerCase(),
        "name", name, "kind", name.equals("Filme") ? "movie" : "series",
        "windows_path", nas.getString("path") + "\\" + name));
    assertTrue(page("POST", "/api/central/settings", Json.object("min_size_mb", 0, "sources", sources))
        .getBoolean("ok"));
    // Each login points at its source's folder, as the NAS login dialog offers it.
    for (int index = 0; index < sources.length(); index++) assertTrue(page("POST", "/api/central/settings/nas",
        Json.object("source_id", sources.getJSONObject(index).getString("id"), "operation", "save", "connection",
            new JSONObject(nas.toString()).put("path", sources.getJSONObject(index).getString("windows_path"))))
        .getBoolean("ok"));
    scan();
    return this;
  }

  /** The admin's manual scan, waited for to its end. */
  JSONObject scan() throws Exception {
    String run = page("POST", "/api/central/scan", new JSONObject()).getString("run_id");
    JSONObject status = await(() -> {
      JSONObject now = page("GET", "/api/central/scan/status?run_id=" + run, null);
      return now.getBoolean("running") ? null : now;
    });
    assertEquals(status.toString(), "", status.optString("error"));
    return status;
  }

  /** The library entry of this title with its files. */
  JSONObject item(String title) throws Exception {
    JSONArray items = page("GET", "/api/central/library", null).getJSONArray("items");
    for (int index = 0; index < items.length(); index++)
      if (items.getJSONObject(index).getString("title").equals(title)) return items.getJSONObject(index);
    throw new AssertionError(title + " is not in the library: " + items);
  }

  /** As the page sends it through BrirolioBridge, with the admin's token. */
  JSONObject page(String method, String path, JSONObject body) throws Exception {
    return host.request("test", Json.object("id", "test", "path", path, "method", method,
        "body", body == null ? new JSONObject() : body, "token", token).toString());
  }

  /** Lets the background work and its results on the UI thread run until found. */
  <T> T await(Callable<T> found) throws Exception {
    for (int round = 0; round < 2400; round++) {
      host.idle();
      T value = found.call();
      if (value != null) return value;
      Thread.sleep(25);
    }
    throw new AssertionError("Not reached in a minute.");
  }

  /** The open dialog's text view that starts with this text. */
  static TextView text(String start) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView(), start);
  }

  private static TextView text(View view, String start) {
    if (view instanceof TextView text && text.getText().toString().startsWith(start)) return text;
    if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) {
      TextView found = text(group.getChildAt(index), start);
      if (found != null) return found;
    }
    return null;
  }
}
