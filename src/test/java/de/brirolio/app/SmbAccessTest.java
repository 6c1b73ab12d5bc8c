package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmbAccessTest {
  /** The connection that an admin enters under NAS-Anmeldung, as stubs/nas.sh prints it. */
  private static JSONObject connection;

  @BeforeClass
  public static void startNas() throws Exception {
    connection = Household.nas();
  }

  /** Keeps the credentials for the source's scope, as NasConnections.target does. */
  private static SmbAccess access(JSONObject credentials) {
    SmbAccess smb = new SmbAccess(new SecureStore(RuntimeEnvironment.getApplication()));
    smb.runtime.put("nas:h:serien", credentials);
    return smb;
  }

  @Test
  public void listsTheSeriesSourceOnTheNas() throws Exception {
    SmbPath source = SmbPath.parse(connection.getString("path") + "\\Serien");
    JSONArray files = access(connection).inventory(source, "nas:h:serien", 0, () -> false);
    Set<String> paths = new HashSet<>();
    for (int i = 0; i < files.length(); i++) {
      paths.add(files.getJSONObject(i).getString("relative_path"));
      assertTrue(files.getJSONObject(i).getLong("size") > 0);
    }
    assertEquals(Set.of("Die Testserie/Staffel 01/Die Testserie S01E01.mkv",
        "Die Testserie/Staffel 01/Die Testserie S01E02.mkv",
        "Die Testserie/Staffel 02/Die Testserie S02E01.mkv"), paths);
  }

  @Test
  public void tellsARefusedLoginFromAMissingShare() throws Exception {
    JSONObject wrong = new JSONObject(connection.toString()).put("password", "falsch");
    IOException refused = assertThrows(IOException.class, () -> access(wrong).inventory(
        SmbPath.parse(connection.getString("path")), "nas:h:serien", 0, () -> false));
    assertTrue(refused.getMessage().startsWith("NAS-Anmeldung abgelehnt."));
    IOException missing = assertThrows(IOException.class, () -> access(connection).inventory(
        SmbPath.parse(connection.getString("path") + "x"), "nas:h:serien", 0, () -> false));
    assertTrue(missing.getMessage().startsWith("Die NAS-Freigabe wurde nicht gefunden."));
  }
}
