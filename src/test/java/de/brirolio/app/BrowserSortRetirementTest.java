package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * BrirolioApp runs the retirement as it starts, before a test could lay down the WebView's old
 * storage; so the app here is the plain Application, and the test makes BrirolioApp's call itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserSortRetirementTest {
  @Test
  public void movesTheSortValueOutOfTheWebViewStorage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File storage = new File(app.getApplicationInfo().dataDir, "app_webview/Default/Local Storage/leveldb");
    byte[] sorts = "_https://appassets.androidplatform.net\0\1ck-sorts".getBytes(StandardCharsets.ISO_8859_1);
    byte[] other = "_https://appassets.androidplatform.net\0\1theme".getBytes(StandardCharsets.ISO_8859_1);
    try (DB db = Iq80DBFactory.factory.open(storage, new Options().createIfMissing(true))) {
      db.put(sorts, "\1{\"home\":\"title\"}".getBytes(StandardCharsets.ISO_8859_1));
      db.put(other, "\1dark".getBytes(StandardCharsets.ISO_8859_1));
    }
    SecureStore store = new SecureStore(app);
    BrowserSortRetirement.beforeWebView(app, store);
    assertEquals("{\"home\":\"title\"}",
        PrivateSorts.request(store, "GET", new JSONObject(), PrivateSorts.BASIC).getString("value"));
    assertEquals("1", store.get(BrowserSortRetirement.COMPLETED, ""));
    // Erased and compacted: no file of the database holds the value any more. The other row must
    // still be there, which retire checks itself.
    for (File file : storage.listFiles()) {
      assertFalse(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1)
          .contains("{\"home\":\"title\"}"));
    }
  }
}
