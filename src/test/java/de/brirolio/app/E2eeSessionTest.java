package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The encrypted household from the app's start: the page's requests through BrirolioBridge and
 * the native steps through E2eeUi's dialogs, with the start's stand-in for the WebView; on a
 * second device, which has no screen here, through Bridge and E2eeRuntime as the page and E2eeUi
 * make them. The central-server replacement starts anew for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class E2eeSessionTest {
    static final String PIN = "2580";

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

    static void publish(BrirolioApp app) throws Exception {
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

    /** The open dialog's text view that starts with this text. */
    private static TextView text(String start) {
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

    /** Waits for the dialog's button, types into its fields in order and presses it. */
    private static void press(AppStart.Host host, String label, String... typed) throws Exception {
        await(host, () -> text(label));
        host.control(Json.object("type", new JSONArray(typed), "press", label));
    }

    /**
     * Sets up the replacement's new, empty legacy household as on the device: the page activates
     * it and asks for the setup, E2eeUi prepares the household and takes the saved code back,
     * and the page then creates the first profile in it.
     */
    private static Device household() throws Exception {
        String activation = CentralStub.fresh();
        AppStart.Host host = new AppStart.Host();
        host.open();
        JSONObject activated = page(host, "POST", "/api/local/activation", Json.object("code", activation), "");
        assertTrue(activated.toString(), activated.getBoolean("ok"));
        assertEquals(false, page(host, "GET", "/api/central/setup/status", null, "").getBoolean("configured"));
        assertEquals("encrypted_setup_required", page(host, "POST", "/api/central/setup",
                Json.object("name", "Anna", "pin", PIN), "").getString("code"));
        String code = await(host, () -> text("CKR1.")).getText().toString();
        press(host, "Gesicherten Code prüfen", code);
        // Once the household is encrypted, E2eeUi leaves for the profile selection.
        await(host, () -> host.activity.encryptedUi.dialog == null ? true : null);
        assertEquals(false, page(host, "GET", "/api/central/setup/status", null, "").getBoolean("configured"));
        JSONObject login = page(host, "POST", "/api/central/setup", Json.object("name", "Anna", "pin", PIN), "");
        BrirolioApp app = (BrirolioApp) RuntimeEnvironment.getApplication();
        publish(app);
        return new Device(host, app, code, login.getJSONObject("profile").getString("id"), login.getString("token"));
    }

    /** A second device on this machine: its own settings and its own private storage. */
    private static BrirolioApp device(String code) throws Exception {
        Context base = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("second-device").toFile();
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
        assertTrue(app.activateHousehold(code).getBoolean("ok"));
        return app;
    }

    static JSONObject page(BrirolioApp app, String method, String path, JSONObject body, String token)
            throws Exception {
        return new Bridge(null, app).request(Json.object("id", "test", "path", path, "method", method,
                "body", body == null ? new JSONObject() : body, "token", token));
    }

    private static String login(BrirolioApp app, String profile, String pin) throws Exception {
        return page(app, "POST", "/api/central/login", Json.object("profile_id", profile, "pin", pin), "")
                .getString("token");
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
    }

    @Test
    public void secondDeviceJoinsWithTheRecoveryCodeAndReadsAWrite() throws Exception {
        Device first = household();
        page(first.host(), "POST", "/api/central/settings", Json.object("language", "en-US"), first.token());
        publish(first.app());

        BrirolioApp second = device(CentralStub.code());
        assertEquals("key_required", second.encrypted.state().getString("phase"));
        assertEquals("unlock", page(second, "GET", "/api/local/library-entry", null, "").getString("action"));
        assertThrows(E2eeRecovery.Failure.class, () -> second.encrypted.importRecovery("CKR1.eyJ2IjoxfQ", false));
        String foreign = E2eeRecovery.format(new E2eeKeyStore.Binding("https://www.app-origin.example",
                "0".repeat(32), "1"), new byte[32], "1", "1".repeat(64));
        E2eeRecovery.Failure other = assertThrows(E2eeRecovery.Failure.class,
                () -> second.encrypted.importRecovery(foreign, false));
        assertEquals(E2eeRecovery.Code.WRONG_HOUSEHOLD, other.code);
        assertEquals("key_required", second.encrypted.state().getString("phase"));

        second.encrypted.importRecovery(first.code(), false);
        assertEquals("ready", second.encrypted.state().getString("phase"));
        IOException refused = assertThrows(IOException.class, () -> login(second, first.profile(), "0000"));
        assertEquals("PIN falsch.", refused.getMessage());
        String token = login(second, first.profile(), PIN);
        assertEquals("en-US", page(second, "GET", "/api/central/settings", null, token).getString("language"));
    }

    @Test
    public void keyRotationNeedsTheNewCodeOnTheOtherDevice() throws Exception {
        Device first = household();
        BrirolioApp second = device(CentralStub.code());
        second.encrypted.importRecovery(first.code(), false);

        E2eeRuntime runtime = first.app().encrypted;
        assertThrows(IOException.class, () -> runtime.unlockMaintenance(first.profile(), "0000"));
        String rotation = runtime.unlockMaintenance(first.profile(), PIN);
        assertEquals("not_started", runtime.rotationState(rotation).getString("phase"));
        assertEquals("readback_verified", runtime.prepareRotation(rotation, false, () -> false).getString("phase"));
        String code = runtime.rotationCode(rotation);
        assertThrows(E2eeRecovery.Failure.class, () -> runtime.confirmRotationCode(rotation, first.code()));
        assertTrue(runtime.confirmRotationCode(rotation, code).getBoolean("recovery_verified"));
        assertEquals("2", runtime.commitRotation(rotation, runtime.rotationHead(rotation)).getString("epoch"));

        // The household goes on under the new key on this device.
        first.app().logout();
        String token = page(first.host(), "POST", "/api/central/login",
                Json.object("profile_id", first.profile(), "pin", PIN), "").getString("token");
        page(first.host(), "POST", "/api/central/settings", Json.object("language", "fr-FR"), token);
        publish(first.app());
        assertEquals(code, runtime.recoveryCode(token));

        assertEquals("key_required", second.encrypted.state().getString("phase"));
        E2eeRecovery.Failure old = assertThrows(E2eeRecovery.Failure.class,
                () -> second.encrypted.importRecovery(first.code(), false));
        assertEquals(E2eeRecovery.Code.WRONG_EPOCH, old.code);
        second.encrypted.importRecovery(code, false);
        assertEquals("fr-FR", page(second, "GET", "/api/central/settings", null,
                login(second, first.profile(), PIN)).getString("language"));
    }

    @Test
    public void conflictingChangeIsReviewedAndTheNewerStateKept() throws Exception {
        Device first = household();
        BrirolioApp second = device(CentralStub.code());
        second.encrypted.importRecovery(first.code(), false);
        page(second, "POST", "/api/central/profiles/update", Json.object("id", first.profile(), "name", "Anna B"),
                login(second, first.profile(), PIN));
        publish(second);
        // The first device has not seen that change yet.
        page(first.host(), "POST", "/api/central/profiles/update",
                Json.object("id", first.profile(), "name", "Anna C"), first.token());
        publish(first.app());
        assertEquals("conflict", first.app().encrypted.state().getString("phase"));

        page(first.host(), "POST", "/api/local/encryption", null, "");
        press(first.host(), "Anna B");
        press(first.host(), "Weiter", "0000");
        await(first.host(), () -> text("PIN falsch."));
        press(first.host(), "Erneut öffnen");
        press(first.host(), "Anna B");
        press(first.host(), "Weiter", PIN);
        await(first.host(), () -> text("Anna C · Name: deine Änderung Anna C, inzwischen Anna B"));
        press(first.host(), "Neueren Stand behalten");
        await(first.host(), () -> first.host().activity.encryptedUi.dialog == null ? true : null);
        assertEquals("ready", first.app().encrypted.state().getString("phase"));
        assertTrue(first.app().encrypted.pendingIds().isEmpty());
        String token = page(first.host(), "POST", "/api/central/login",
                Json.object("profile_id", first.profile(), "pin", PIN), "").getString("token");
        assertEquals("Anna B", page(first.host(), "GET", "/api/central/me", null, token)
                .getJSONObject("profile").getString("name"));
    }
}
