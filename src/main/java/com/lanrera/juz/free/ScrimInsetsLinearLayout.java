/*
 * Linear layout that paints a drawable from the insetForeground attribute into the four edge bands
 * given by the window insets, over its children. fitSystemWindows keeps a copy of the insets,
 * enables drawing when a drawable exists and schedules a redraw; draw paints top, bottom, left and
 * right bands. The drawable's callback is set only while the view is attached.
 */
package com.lanrera.juz.free;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something within the insets passed to {@link #fitSystemWindows(Rect)}, i.e.
 * the area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

  private Drawable scrimDrawable;

  private Rect insets;

  private Rect scrimBounds = new Rect();

  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  /**
   * Reads insetForeground through the ScrimInsetsFrameLayout styleable, so both layouts share one
   * attribute set; drawing stays off until fitSystemWindows finds a drawable.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    final TypedArray array = context.obtainStyledAttributes(
        attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (array == null) {
      return;
    }
    scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    array.recycle();
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int sc = canvas.save();
      // The scroll offset keeps the bands fixed to the visible edges when content scrolls.
      canvas.translate(getScrollX(), getScrollY());

        // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0,
          insets.top, insets.left, height - insets.bottom);
      // Side bands stop at the top and bottom insets so corners are painted once. Example: height
      // 1920, top 63, bottom 126, left 24 gives a left band x 0 to 24 over y 63 to 1794.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right,
          insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    this.insets = new Rect(insets);
    // With no drawable the view keeps skipping its own drawing.
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets at this view.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // The drawable can then ask this view to redraw; the link is cleared on detach.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

    public interface InsetsCallback {

  }
}
