/*
 * Draws a rotating 270° arc while the spinner is running and its view is attached and visible. A
 * self-reposting frame callback recomputes the angle from the uptime clock. updateAnimation starts
 * or stops that callback whenever running, attachment or visibility changes. While attached, a
 * settings observer also re-runs it when the animator duration scale changes.
 */
package de.brirolio.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

// Small indeterminate progress spinner; spins slower when system animations are off.
final class BrirolioSpinner extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();
  private boolean running;
  private boolean observing;
  private boolean ticking;
  private float angle;
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!ticking) return;
      long period = motionAllowed() ? 1_000 : 1_600;
      // The angle comes from the clock, not a frame count, so dropped frames don't slow the
      // rotation: with period 1000 and uptime 12345 ms it is 345 * 360 / 1000 = 124.2°.
      angle = (SystemClock.uptimeMillis() % period) * 360f / period;
      invalidate();
      postOnAnimation(this);
    }
  };
  private final ContentObserver motion = new ContentObserver(
      new Handler(Looper.getMainLooper())) {
    @Override public void onChange(boolean selfChange) {
      updateAnimation();
    }
  };

  BrirolioSpinner(Context context) {
    super(context);
    paint.setColor(0xffe50914);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    setVisibility(GONE);
  }

  void setRunning(boolean value) {
    running = value;
    setVisibility(value ? VISIBLE : GONE);
    updateAnimation();
  }

  private boolean motionAllowed() {
    try {
      return ValueAnimator.areAnimatorsEnabled() && Settings.Global.getFloat(
          getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private void updateAnimation() {
    // tick is final and only null while the View superclass constructor is running, before field
    // initializers; such a call is ignored.
    if (tick == null) return;
    if (!running || !isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE) {
      ticking = false;
      removeCallbacks(tick);
      // Resetting the angle makes the arc restart from the top the next time it is shown.
      angle = 0f;
      invalidate();
      return;
    }
    // The ticking flag keeps repeated calls from starting a second callback loop.
    if (!ticking) {
      ticking = true;
      postOnAnimation(tick);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    try {
      getContext().getContentResolver().registerContentObserver(
          Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, motion);
      observing = true;
    } catch (RuntimeException ignored) {
      observing = false;
    }
    updateAnimation();
  }

  @Override protected void onDetachedFromWindow() {
    if (observing) {
      getContext().getContentResolver().unregisterContentObserver(motion);
      observing = false;
    }
    ticking = false;
    removeCallbacks(tick);
    super.onDetachedFromWindow();
  }

  @Override protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    updateAnimation();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    updateAnimation();
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    int size = Math.round(24f * getResources().getDisplayMetrics().density);
    setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Insetting by the stroke width keeps the round-capped stroke inside the view.
    float inset = paint.getStrokeWidth();
    float side = Math.max(0, Math.min(getWidth(), getHeight()) - inset);
    float left = (getWidth() - side) / 2f;
    float top = (getHeight() - side) / 2f;
    bounds.set(left, top, left + side, top + side);
    // Subtracting 90 places the arc's start at the top when the angle is 0.
    canvas.drawArc(bounds, angle - 90f, 270f, false, paint);
  }
}
