package de.brirolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
  private static final byte[] APK = "Brirolio 1.0.84, als Archiv verpackt".getBytes();
  private MainActivity activity;
  private UpdateManager updates;

  @Before
  public void openApp() throws Exception {
    CentralStub.code();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    updates = activity.updates;
    // The device's side: installs from the app are allowed, and Android reads the downloaded
    // archive as version 84 of this package, signed like the installed app.
    var packages = shadowOf(activity.getPackageManager());
    packages.setCanRequestPackageInstalls(true);
    packages.getInternalMutablePackageInfo("de.brirolio.app").signingInfo = signers("b1");
    PackageInfo archive = new PackageInfo();
    archive.packageName = "de.brirolio.app";
    archive.versionName = "1.0.84";
    archive.setLongVersionCode(84);
    archive.signingInfo = signers("b1");
    packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/Brirolio-update.part").getPath(), archive);
  }

  @After
  public void removeRelease() throws Exception {
    Files.deleteIfExists(CentralStub.RELEASE.resolve("release.json"));
    Files.deleteIfExists(CentralStub.RELEASE.resolve(CentralStub.APK));
  }

  @Test
  public void offersTheNewerReleaseThenDownloadsVerifiesAndOpensTheInstaller() throws Exception {
    publish(84, "1.0.84", sha256(APK));
    assertEquals("checking", update("check").getString("stage"));
    until(() -> updates.prompt != null);
    assertTrue(update("status").getBoolean("dialog_visible"));
    assertEquals("1.0.84", updates.state.getString("version"));

    updates.prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    until(() -> "ready".equals(updates.state.optString("stage")) && !updates.downloading);
    assertArrayEquals(APK, Files.readAllBytes(updates.apk().toPath()));
    Intent install = installer();
    assertEquals("content://de.brirolio.app.files/cache/updates/Brirolio-update.apk", install.getData().toString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void refusesAnApkWhoseDigestOrSignerDiffersFromTheRelease() throws Exception {
    publish(84, "1.0.84", sha256("eine andere Datei".getBytes()));
    assertEquals("Die Prüfsumme des Updates stimmt nicht. Bitte erneut laden.", install());
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("de.brirolio.app").signingInfo = signers("c2");
    publish(84, "1.0.84", sha256(APK));
    assertEquals("Das Update hat keine passende Brirolio-Signatur oder Version.", install());
  }

  @Test
  public void offersNothingWithoutANewerVersion() throws Exception {
    publish(83, "1.0.82", sha256(APK));
    update("check");
    until(() -> !updates.checking);
    assertEquals("current", updates.state.getString("stage"));
    assertEquals("Brirolio 1.0.82 ist aktuell.", updates.state.getString("message"));
    assertNull(updates.release);
    assertNull(updates.prompt);
  }

  /** Checks and installs through the page's route; returns the message the failed install ends with. */
  private String install() throws Exception {
    update("check");
    until(() -> !updates.checking && updates.release != null);
    update("install");
    until(() -> !updates.downloading);
    assertEquals("error", updates.state.getString("stage"));
    assertFalse(updates.apk().exists());
    assertFalse(new File(updates.apk().getParentFile(), "Brirolio-update.part").exists());
    assertNull(installer());
    return updates.state.getString("message");
  }

  /** The installer intent the activity started, passing over the start's permission request. */
  private Intent installer() {
    for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
      if (Intent.ACTION_VIEW.equals(started.getAction())) return started;
    return null;
  }

  private JSONObject update(String action) throws Exception {
    return activity.bridge.request(Json.object("path", "/api/local/update", "method", "POST",
        "body", Json.object("action", action)));
  }

  private static void publish(int code, String version, String sha256) throws Exception {
    Files.createDirectories(CentralStub.RELEASE);
    Files.write(CentralStub.RELEASE.resolve(CentralStub.APK), APK);
    Files.writeString(CentralStub.RELEASE.resolve("release.json"), Json.object("version_code", code,
        "version", version, "url", "https://www.app-downloads.example/downloads/android/Brirolio-Android-" + version + ".apk",
        "size", APK.length, "sha256", sha256, "package", "de.brirolio.app").toString());
  }

  private static String sha256(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private static SigningInfo signers(String certificate) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
    return info;
  }

  private static void until(BooleanSupplier condition) throws Exception {
    for (int round = 0; round < 500 && !condition.getAsBoolean(); round++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }
}
