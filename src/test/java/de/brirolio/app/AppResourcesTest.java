/*
 * Builds MainActivity under Robolectric and checks that it runs on the packaged resources: two
 * window attributes of its theme, then the centre pixel of the splash logo's bitmap.
 */
package de.brirolio.app;

import static org.junit.Assert.assertEquals;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
  /** The activity runs on the package that aapt built: the manifest's theme and the splash logo. */
  @Test
  public void splashShowsThePackagedLogoOnTheAppTheme() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    TypedArray window = activity.getTheme().obtainStyledAttributes(
        new int[] {android.R.attr.windowBackground, android.R.attr.windowNoTitle});
    // getColor falls back to 0 when the theme lacks the attribute, so a missing window background
    // fails here.
    assertEquals(0xFF080808, window.getColor(0, 0));
    assertEquals(true, window.getBoolean(1, false));
    // TypedArray instances are pooled, so this one is handed back once both reads are done.
    window.recycle();
    // The logo is the first child of the opening view; the casts fail if that view is not a
    // LinearLayout or its child not an ImageView.
    ImageView logo = (ImageView) ((LinearLayout) activity.opening).getChildAt(0);
    Bitmap bitmap = ((BitmapDrawable) logo.getDrawable()).getBitmap();
    assertEquals(0xFFE50914, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
  }
}
