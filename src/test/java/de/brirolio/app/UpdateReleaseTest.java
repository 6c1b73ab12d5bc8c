package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateReleaseTest {
  private static JSONObject release(String version, String url) throws Exception {
    return Json.object("version_code", 83, "version", version, "url", url, "size", 4_096,
        "sha256", "AB".repeat(32), "package", "de.brirolio.app");
  }

  @Test
  public void takesOnlyAnApkOfTheOfferedVersionFromTheDownloadHost() throws Exception {
    String apk = "https://www.app-downloads.example/downloads/android/Brirolio-Android-1.0.83.apk";
    UpdateRelease release = UpdateRelease.parse(release("1.0.83", apk));
    assertEquals("ab".repeat(32), release.sha256());
    assertEquals(release, UpdateRelease.parse(release.json()));
    for (JSONObject refused : new JSONObject[] {
        release("1.0.84", apk),
        release("1.0.83", apk.replace("www.app-downloads.example", "www.app-downloads.example:8443")),
        release("1.0.83", apk).put("package", "de.brirolio.andere")}) {
      assertEquals("Die Updateinformationen sind ungültig.",
          assertThrows(IOException.class, () -> UpdateRelease.parse(refused)).getMessage());
    }
    // A field missing is refused the same way.
    JSONObject partial = release.json();
    partial.remove("sha256");
    assertThrows(IOException.class, () -> UpdateRelease.parse(partial));
  }
}
