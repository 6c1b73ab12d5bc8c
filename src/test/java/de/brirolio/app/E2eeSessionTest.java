package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.webkit.WebViewCompat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The encrypted household from the app's start: the page's requests through BrirolioBridge and
 * the native steps through E2eeUi's dialogs, with the start's stand-in for the WebView. The other
 * device of a test has no screen here; it takes the same steps through Bridge and E2eeRuntime,
 * as the page and E2eeUi make them. The central-server replacement starts anew for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class E2eeSessionTest {
    private static final String PIN = "2580";

    /** The first device of the household with its first profile signed in. */
    private record Device(AppStart.Host host, BrirolioApp app, String code, String profile, String token) {}

    /** The page's messages go to this test's activity only, not to those of earlier tests. */
    @Before
    public void newActivity() { WebViewCompat.LISTENERS.clear(); }

    /** Leaves a new household for the tests that come after. */
    @AfterClass
    public static void newHousehold() throws Exception { CentralStub.fresh(); }

    private static JSONObject page(AppStart.Host host, String method, String path, JSONObject body, String token)
            throws Exception {
        return host.request("test", Json.object("id", "test", "path", path, "method", method,
                "body", body == null ? new JSONObject() : body, "token", token).toString());
    }

    private static void publish(BrirolioApp app) throws Exception {
        for (int round = 0; round < 8 && !app.encrypted.pendingIds().isEmpty(); round++) app.encrypted.synchronize();
    }

    /** Lets E2eeUi's background work and its results on the UI thread run until found. */
    private static <T> T await(AppStart.Host host, Callable<T> found) throws Exception {
        for (int round = 0; round < 2400; round++) {
            host.idle();
            T value = found.call();
            if (value != null) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("E2eeUi did not get there.");
    }

    /** Waits for the dialog's button, types into its fields in order and presses it. */
    private static void press(AppStart.Host host, String label, String... typed) throws Exception {
        await(host, () -> Household.text(label));
        host.control(Json.object("type", new JSONArray(typed), "press", label));
    }

    /** The app's start: MainActivity with the start's stand-in for the WebView, activated by the page. */
    private static AppStart.Host screen(String activation) throws Exception {
        AppStart.Host host = new AppStart.Host();
        host.open();
        JSONObject activated = page(host, "POST", "/api/local/activation", Json.object("code", activation), "");
        assertTrue(activated.toString(), activated.getBoolean("ok"));
        return host;
    }

    /**
     * Sets up the replacement's new, empty legacy household as on the device: the page asks for
     * the setup, E2eeUi prepares the household and takes the saved code back, and the page then
     * creates the first profile in it.
     */
    private static Device household() throws Exception {
        AppStart.Host host = screen(CentralStub.fresh());
        assertEquals(false, page(host, "GET", "/api/central/setup/status", null, "").getBoolean("configured"));
        assertEquals("encrypted_setup_required", page(host, "POST", "/api/central/setup",
                Json.object("name", "Anna", "pin", PIN), "").getString("code"));
        String code = await(host, () -> Household.text("CKR1.")).getText().toString();
        press(host, "Gesicherten Code prüfen", code);
        // Once the household is encrypted, E2eeUi leaves for the profile selection.
        await(host, () -> host.activity.encryptedUi.dialog == null ? true : null);
        assertEquals(false, page(host, "GET", "/api/central/setup/status", null, "").getBoolean("configured"));
        JSONObject login = page(host, "POST", "/api/central/setup", Json.object("name", "Anna", "pin", PIN), "");
        BrirolioApp app = (BrirolioApp) RuntimeEnvironment.getApplication();
        publish(app);
        return new Device(host, app, code, login.getJSONObject("profile").getString("id"), login.getString("token"));
    }

    /**
     * The same setup on a device that has no screen here: E2eeRuntime's steps as E2eeUi makes
     * them, and the page's request for the first profile through Bridge.
     */
    private static Device headless(BrirolioApp app, String activation) throws Exception {
        assertTrue(app.activateHousehold(activation).getBoolean("ok"));
        app.encrypted.prepareEmptyHousehold(() -> false);
        String code = app.encrypted.migrationCode();
        app.encrypted.verifyMigrationRecovery(code);
        app.encrypted.activateMigration(app.encrypted.migrationHead());
        JSONObject login = page(app, "POST", "/api/central/setup", Json.object("name", "Anna", "pin", PIN), "");
        publish(app);
        return new Device(null, app, code, login.getJSONObject("profile").getString("id"), login.getString("token"));
    }

    /** Enters a recovery code in E2eeUi's dialog; true once the device is connected with it. */
    private static boolean connect(AppStart.Host host, String code) throws Exception {
        press(host, "Verbinden", code);
        // The button stays off while the code is checked, and comes back only if it is refused.
        return await(host, () -> host.activity.encryptedUi.dialog == null ? Boolean.TRUE
                : Household.text("Verbinden").isEnabled() ? Boolean.FALSE : null);
    }

    /** A second device on this machine: its own settings and its own private storage. */
    private static BrirolioApp device() throws Exception {
        Context base = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory(base.getFilesDir().toPath(), "second-device").toFile();
        BrirolioApp app = new BrirolioApp();
        var attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, new ContextWrapper(base) {
            @Override public File getNoBackupFilesDir() { return folder("no-backup"); }
            @Override public File getFilesDir() { return folder("files"); }
            @Override public File getCacheDir() { return folder("cache"); }
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                return base.getSharedPreferences("second-device-" + name, mode);
            }
            private File folder(String name) {
                File folder = new File(root, name);
                folder.mkdirs();
                return folder;
            }
        });
        app.onCreate();
        return app;
    }

    /** A second device on this machine, joined to the household with its recovery code. */
    private static BrirolioApp joined(Device first) throws Exception {
        BrirolioApp second = device();
        assertTrue(second.activateHousehold(CentralStub.code()).getBoolean("ok"));
        second.encrypted.importRecovery(first.code(), false);
        return second;
    }

    private static JSONObject page(BrirolioApp app, String method, String path, JSONObject body, String token)
            throws Exception {
        return new Bridge(null, app).request(Json.object("id", "test", "path", path, "method", method,
                "body", body == null ? new JSONObject() : body, "token", token));
    }

    private static String login(AppStart.Host host, String profile, String pin) throws Exception {
        return page(host, "POST", "/api/central/login", Json.object("profile_id", profile, "pin", pin), "")
                .optString("token");
    }

    @Test
    public void setsUpTheEmptyLegacyHouseholdAndItsFirstProfile() throws Exception {
        Device first = household();
        assertEquals("e2ee_active_clean", first.app().encrypted.state().getString("mode"));
        assertEquals(first.token(), first.app().activeToken);
        assertTrue(first.token().startsWith("ck-local-"));
        JSONArray profiles = page(first.host(), "GET", "/api/central/profiles", null, "").getJSONArray("profiles");
        assertEquals(1, profiles.length());
        assertEquals("Anna", profiles.getJSONObject(0).getString("name"));
        assertTrue(profiles.getJSONObject(0).getBoolean("is_admin"));
        // The profile went to the server as the household's second commit, after the setup's own.
        E2eeWire.Status status = new E2eeWire(first.app().api::connect).status("https://www.app-origin.example",
                first.app().store.get("household_id", ""));
        assertEquals("2", status.current().revision());
        assertEquals("none", page(first.host(), "GET", "/api/local/library-entry", null, "").getString("action"));
        // Spaces in the form's PIN field, which is left empty for no new PIN, keep the PIN.
        assertTrue(page(first.host(), "POST", "/api/central/profiles/update",
                Json.object("id", first.profile(), "pin", " "), first.token()).getBoolean("ok"));
        assertEquals("PIN falsch.", page(first.host(), "POST", "/api/central/login",
                Json.object("profile_id", first.profile(), "pin", ""), "").optString("error"));
    }

    @Test
    public void deviceJoinsWithTheRecoveryCodeAndReadsAWrite() throws Exception {
        Device first = headless(device(), CentralStub.fresh());
        page(first.app(), "POST", "/api/central/settings", Json.object("language", "en-US"), first.token());
        publish(first.app());

        AppStart.Host host = screen(CentralStub.code());
        assertEquals("unlock", page(host, "GET", "/api/local/library-entry", null, "").getString("action"));
        page(host, "POST", "/api/local/encryption", null, "");
        assertFalse(connect(host, "CKR1.eyJ2IjoxfQ"));
        String foreign = E2eeRecovery.format(new E2eeKeyStore.Binding("https://www.app-origin.example",
                "0".repeat(32), "1"), new byte[32], "1", "1".repeat(64));
        assertFalse(connect(host, foreign));
        assertEquals("key_required", host.activity.app.encrypted.state().getString("phase"));
        assertTrue(connect(host, first.code()));
        assertEquals("ready", host.activity.app.encrypted.state().getString("phase"));

        assertEquals("PIN falsch.", page(host, "POST", "/api/central/login",
                Json.object("profile_id", first.profile(), "pin", "0000"), "").getString("error"));
        String token = login(host, first.profile(), PIN);
        assertEquals("en-US", page(host, "GET", "/api/central/settings", null, token).getString("language"));
    }

    @Test
    public void keyRotationBegunFromThePageNeedsTheNewCodeOnTheOtherDevice() throws Exception {
        Device first = household();
        BrirolioApp second = joined(first);

        AppStart.Host host = first.host();
        JSONObject rotation = Json.object("action", "rotation");
        page(host, "POST", "/api/local/encryption", rotation, first.token());
        // Closed at the chooser, before a rotation has begun, the administrator session holds
        // neither the library nor its logins.
        await(host, () -> Household.text("Anna"));
        press(host, "Schließen");
        await(host, () -> page(host, "GET", "/api/local/library-entry", null, "").optString("action")
                .equals("none") ? true : null);
        assertTrue(page(host, "GET", "/api/central/me", null, first.token()).getBoolean("ok"));
        page(host, "POST", "/api/local/encryption", rotation, first.token());
        press(host, "Anna");
        press(host, "Weiter", "0000");
        await(host, () -> Household.text("PIN falsch."));
        press(host, "Erneut öffnen");
        press(host, "Anna");
        press(host, "Weiter", PIN);
        press(host, "Schlüsselwechsel vorbereiten");
        press(host, "Neuen Wiederherstellungscode sichern");
        String code = await(host, () -> Household.text("CKR1.")).getText().toString();
        press(host, "Gesicherten Code prüfen", code);
        press(host, "Schlüsselwechsel abschließen");
        press(host, "Neuen Schlüssel aktivieren");
        // The new key is active, the session ended, and E2eeUi leaves for the profile selection.
        await(host, () -> host.activity.encryptedUi.dialog == null ? true : null);
        assertEquals("", first.app().activeToken);
        String token = login(host, first.profile(), PIN);
        page(host, "POST", "/api/central/settings", Json.object("language", "fr-FR"), token);
        publish(first.app());
        assertEquals(code, first.app().encrypted.recoveryCode(token));

        assertThrows(Exception.class, () -> second.encrypted.importRecovery(first.code(), false));
        second.encrypted.importRecovery(code, false);
        assertEquals("fr-FR", page(second, "GET", "/api/central/settings", null, page(second, "POST",
                "/api/central/login", Json.object("profile_id", first.profile(), "pin", PIN), "").getString("token"))
                .getString("language"));
    }

    @Test
    public void conflictingChangeIsReviewedAndTheNewerStateKept() throws Exception {
        Device first = household();
        BrirolioApp second = joined(first);
        page(second, "POST", "/api/central/profiles/update", Json.object("id", first.profile(), "name", "Anna B"),
                page(second, "POST", "/api/central/login", Json.object("profile_id", first.profile(), "pin", PIN), "")
                        .getString("token"));
        publish(second);
        // The first device has not seen that change yet.
        page(first.host(), "POST", "/api/central/profiles/update",
                Json.object("id", first.profile(), "name", "Anna C"), first.token());
        publish(first.app());
        assertEquals("conflict", first.app().encrypted.state().getString("phase"));

        page(first.host(), "POST", "/api/local/encryption", null, "");
        press(first.host(), "Anna B");
        press(first.host(), "Weiter", "0000");
        await(first.host(), () -> Household.text("PIN falsch."));
        press(first.host(), "Erneut öffnen");
        press(first.host(), "Anna B");
        press(first.host(), "Weiter", PIN);
        await(first.host(), () -> Household.text("Anna C · Name: deine Änderung Anna C, inzwischen Anna B"));
        press(first.host(), "Neueren Stand behalten");
        await(first.host(), () -> first.host().activity.encryptedUi.dialog == null ? true : null);
        assertEquals("ready", first.app().encrypted.state().getString("phase"));
        assertTrue(first.app().encrypted.pendingIds().isEmpty());
        String token = login(first.host(), first.profile(), PIN);
        assertEquals("Anna B", page(first.host(), "GET", "/api/central/me", null, token)
                .getJSONObject("profile").getString("name"));
    }

    @Test
    public void coverOfAMatchedSeriesIsPreloaded() throws Exception {
        Device first = household();
        page(first.host(), "POST", "/api/central/settings", Json.object("sources", new JSONArray().put(Json.object(
                "id", "serien", "name", "Serien", "kind", "series", "windows_path", "\\\\127.0.0.1\\medien\\Serien"))),
                first.token());
        // The inventory's native upload of the series source, which the page cannot send.
        first.app().api.post("/api/device/inventory", Json.object("source_id", "serien", "files", new JSONArray().put(
                Json.object("relative_path", "Die Inselpraxis/Staffel 1/Die Inselpraxis S01E01.mkv",
                        "size", 1_000_000, "mtime", 1_700_000_000))), first.token());
        // The new series is matched with the catalog in the background.
        for (int round = 0; round < 50 && !page(first.host(), "GET", "/api/central/library", null, first.token())
                .getJSONArray("items").getJSONObject(0).getBoolean("matched"); round++) Thread.sleep(200);
        publish(first.app());

        assertEquals(30, page(first.host(), "POST", "/api/local/image-cache", Json.object("days", 30), first.token())
                .getInt("days"));
        String job = page(first.host(), "POST", "/api/local/cover-preload", Json.object("action", "start"),
                first.token()).getJSONObject("job").getString("id");
        JSONObject status = page(first.host(), "GET", "/api/local/cover-preload", null, first.token())
                .getJSONObject("job");
        for (int round = 0; round < 100 && status.getString("state").equals("running"); round++) {
            Thread.sleep(100);
            status = page(first.host(), "GET", "/api/local/cover-preload", null, first.token()).getJSONObject("job");
        }
        assertEquals(job, status.getString("id"));
        assertEquals("finished", status.getString("state"));
        // Loaded by the job, or already by the warm-up of the library's covers that it woke.
        assertEquals(1, status.getInt("loaded") + status.getInt("cached"));
        assertEquals(1, page(first.host(), "GET", "/api/local/image-cache", null, first.token()).getInt("images"));
    }

    @Test
    public void aScannedFilmsTitleAndYearAreReadAroundItsResolutionTag() throws Exception {
        Path film = Path.of(System.getenv().getOrDefault("NAS_DIR", "/tmp/brirolio-nas"), "medien", "Filme",
                "Nordlicht 2160p (2019).mkv");
        Household household = Household.encrypted();
        Files.createDirectories(film.getParent());
        Files.write(film, new byte[40_000]);
        // Old enough to be past the settle time for files still being copied.
        assertTrue(film.toFile().setLastModified(1_704_110_400_000L));
        try {
            assertEquals(2019, household.library().item("Nordlicht").getInt("year"));
        } finally {
            Files.delete(film);
        }
    }

    @Test
    public void otherDevicesChangeReachesTheOpenPage() throws Exception {
        Device shown = household();
        BrirolioApp other = joined(shown);
        shown.host().idle();
        List<String> changed = new CopyOnWriteArrayList<>();
        Consumer<String> printed = AppStart.Page.scripts;
        AppStart.Page.scripts = script -> { if (script.contains("androidLibraryChanged")) changed.add(script); };
        try {
            // The page's library read starts the image-control round, which fetches every 30 seconds.
            page(shown.host(), "GET", "/api/central/library", null, shown.token());
            page(other, "POST", "/api/central/profiles/update", Json.object("id", shown.profile(), "name", "Anna B"),
                    page(other, "POST", "/api/central/login", Json.object("profile_id", shown.profile(), "pin", PIN), "")
                            .getString("token"));
            publish(other);
            await(shown.host(), () -> changed.isEmpty() ? null : true);
            assertEquals("Anna B", page(shown.host(), "GET", "/api/central/me", null, shown.token())
                    .getJSONObject("profile").getString("name"));
            changed.clear();
            // The next round finds nothing new and tells the page nothing.
            shown.host().await(() -> false, 35);
            assertTrue(changed.toString(), changed.isEmpty());
        } finally {
            AppStart.Page.scripts = printed;
        }
    }

    @Test
    public void libraryCheckAfterAScanPublishesItsChanges() throws Exception {
        Household household = Household.encrypted().library();
        String run = household.page("POST", "/api/local/library-check", Json.object("action", "start"))
                .getString("run_id");
        JSONObject status = household.await(() -> {
            JSONObject now = household.page("POST", "/api/local/library-check",
                    Json.object("action", "status", "run_id", run));
            return now.getBoolean("complete") ? now : null;
        });
        assertFalse(status.toString(), status.has("publication_pending"));
    }
}
