/*
 * Checks custom views and the Glide setup under Robolectric's native graphics mode, in which
 * drawing into a Bitmap yields real pixels. drawn measures and lays out a view at exactly 100 by
 * 100, then paints it into a fresh ARGB bitmap for pixel checks. The tests cover both scrim inset
 * layouts, the texture-limit capture of MaxTextureSizeLinearLayout, DetachingRecyclerView's detach
 * behaviour and Glide's decode format.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

  private final Activity activity = Robolectric.setupActivity(Activity.class);

  /**
   * Exact measure specs fix the size at 100 by 100 whatever the view would ask for.
   */
  private static Bitmap drawn(View view) {
    view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 100, 100);
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void scrimPaintsInsetBandsOnly() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.insetForeground, "#ff0000").build();
    for (ViewGroup view : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, attrs),
        new ScrimInsetsLinearLayout(activity, attrs)}) {
      // Left 5, top 10, right 15, bottom 20. In a 100-pixel square the bands are y below 10, y
      // from 80, x below 5 and x from 85, so each probe below lands in one band and (50,50) lands
      // in none.
      Rect insets = new Rect(5, 10, 15, 20);
      if (view instanceof ScrimInsetsFrameLayout) {
        ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
      } else {
        ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
      }
      Bitmap bitmap = drawn(view);
      assertEquals(Color.RED, bitmap.getPixel(50, 5));
      assertEquals(Color.RED, bitmap.getPixel(50, 90));
      assertEquals(Color.RED, bitmap.getPixel(2, 50));
      assertEquals(Color.RED, bitmap.getPixel(90, 50));
      assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }
  }

  @Test
  public void textureLimitsAreReadOnHardwareAcceleratedDraw() {
    MaxTextureSizeLinearLayout view = new MaxTextureSizeLinearLayout(activity, null);
    // This canvas reports hardware acceleration and limits of 4096 by 2048; onDraw copies them
    // into the static TextureLimits fields, and the view is left marked as not drawing.
    view.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
      @Override public boolean isHardwareAccelerated() { return true; }
      @Override public int getMaximumBitmapWidth() { return 4096; }
      @Override public int getMaximumBitmapHeight() { return 2048; }
    });
    assertEquals(4096, TextureLimits.maxBitmapWidth);
    assertEquals(2048, TextureLimits.maxBitmapHeight);
    assertTrue(view.willNotDraw());
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapter() {
    DetachingRecyclerView view = new DetachingRecyclerView(activity);
    view.setLayoutManager(new LinearLayoutManager(activity));
    // A one-item adapter, so the view has something to drop.
    view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new RecyclerView.ViewHolder(new View(activity)) {};
      }
      @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
      @Override public int getItemCount() { return 1; }
    });
    FrameLayout content = activity.findViewById(android.R.id.content);
    content.addView(view);
    // Adding the view to the activity's content and removing it again attaches and then detaches
    // it; the detach must clear the adapter.
    content.removeView(view);
    assertNull(view.getAdapter());
  }

  @Test
  public void glideAppliesTheModuleFromTheManifest() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // getDecodeFormat is read by reflection, and setAccessible lifts its access check.
    Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
    decodeFormat.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
  }
}
