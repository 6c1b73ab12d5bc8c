package de.brirolio.app;

import static de.brirolio.app.E2eeSessionTest.PIN;
import static de.brirolio.app.E2eeSessionTest.page;
import static de.brirolio.app.E2eeSessionTest.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Cover preloading in the encrypted household, with the platform's real image decoders, which
 * check and re-encode every cover for the display cache. The household is set up as E2eeUi does
 * it, without a screen, since this graphics mode runs apart from the start's WebView stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class E2eeCoversTest {
    /** Leaves a new household for the tests that come after. */
    @AfterClass
    public static void newHousehold() throws Exception { CentralStub.fresh(); }

    @Test
    public void coverOfAMatchedSeriesIsPreloaded() throws Exception {
        BrirolioApp app = (BrirolioApp) RuntimeEnvironment.getApplication();
        assertTrue(app.activateHousehold(CentralStub.fresh()).getBoolean("ok"));
        app.encrypted.prepareEmptyHousehold(() -> false);
        app.encrypted.verifyMigrationRecovery(app.encrypted.migrationCode());
        app.encrypted.activateMigration(app.encrypted.migrationHead());
        String token = page(app, "POST", "/api/central/setup", Json.object("name", "Anna", "pin", PIN), "")
                .getString("token");
        page(app, "POST", "/api/central/settings", Json.object("sources", new JSONArray().put(Json.object(
                "id", "serien", "name", "Serien", "kind", "series", "windows_path", "\\\\127.0.0.1\\medien\\Serien"))),
                token);
        app.api.post("/api/device/inventory", Json.object("source_id", "serien", "files", new JSONArray().put(
                Json.object("relative_path", "Die Inselpraxis/Staffel 1/Die Inselpraxis S01E01.mkv",
                        "size", 1_000_000, "mtime", 1_700_000_000))), token);
        // The new series is matched with the catalog in the background.
        for (int round = 0; round < 50 && !app.api.get("/api/library", token).getJSONArray("items")
                .getJSONObject(0).getBoolean("matched"); round++) Thread.sleep(200);
        publish(app);

        app.foreground = true;
        assertEquals(30, page(app, "POST", "/api/local/image-cache", Json.object("days", 30), token).getInt("days"));
        String job = page(app, "POST", "/api/local/cover-preload", Json.object("action", "start"), token)
                .getJSONObject("job").getString("id");
        JSONObject status = page(app, "GET", "/api/local/cover-preload", null, token).getJSONObject("job");
        for (int round = 0; round < 100 && status.getString("state").equals("running"); round++) {
            Thread.sleep(100);
            status = page(app, "GET", "/api/local/cover-preload", null, token).getJSONObject("job");
        }
        assertEquals(job, status.getString("id"));
        assertEquals("finished", status.getString("state"));
        assertEquals(1, status.getInt("loaded"));
        assertEquals(1, page(app, "GET", "/api/local/image-cache", null, token).getInt("images"));
    }
}
