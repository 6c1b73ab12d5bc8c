package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
  /** Robolectric runs on the package that aapt built: the manifest's theme and R.java's ids. */
  @Test
  public void appRunsOnThePackagedManifestAndResources() {
    Context app = RuntimeEnvironment.getApplication();
    assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
    Resources.Theme theme = app.getResources().newTheme();
    theme.applyStyle(app.getApplicationInfo().theme, true);
    TypedArray window = theme.obtainStyledAttributes(
        new int[] {android.R.attr.windowBackground, android.R.attr.windowNoTitle});
    assertEquals(0xFF080808, window.getColor(0, 0));
    assertTrue(window.getBoolean(1, false));
    window.recycle();
    // The splash's logo, as MainActivity sets it.
    Bitmap logo = ((BitmapDrawable) app.getDrawable(R.drawable.brirolio_logo)).getBitmap();
    assertEquals(0xFFE50914, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
  }
}
