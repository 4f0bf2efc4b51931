package com.lanrera.juz.free;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads values of the current theme. */
public class ThemeUtils {

  /** The resource an attribute of the theme points at, 0 when unset. */
  public static int resolveAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The text colour of a style. */
  public static TypedArray obtainStyledAttributes(Context context, int styleId) {
    return context.obtainStyledAttributes(styleId, new int[] {android.R.attr.textColorPrimary});
  }

  public static int getColor(TypedArray attributes) {
    int color = attributes.getColor(0, Color.WHITE);
    attributes.recycle();
    return color;
  }
}
