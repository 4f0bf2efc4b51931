/*
 * Looks up the app name, the theme's primary colour and the theme resource set for an activity,
 * and turns a theme id into its resource entry name.
 */
package com.lanrera.juz.free;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/** The app's name and the screens' themes. */
public class ActivityThemes {

  public static String getAppName(Context context, int themeColor) {
    return context.getString(R.string.app_name);
  }

  /** The theme's primary colour. */
  public static int getThemeColor(Context context) {
    TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
    // Gives 0 when the theme sets no colorPrimary.
    int color = a.getColor(0, 0);
    // Hands the TypedArray back to the framework; it must not be read after this.
    a.recycle();
    return color;
  }

  /** The theme of the named activity, or the app's theme. */
  public static int getThemeId(Context context, String className) {
    try {
      int theme = context.getPackageManager()
          .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
      // A theme resource of 0 means the activity declares no theme of its own, so the application
      // theme is used; an unknown class name ends in the same fallback.
      return theme != 0 ? theme : context.getApplicationInfo().theme;
    } catch (PackageManager.NameNotFoundException e) {
      return context.getApplicationInfo().theme;
    }
  }

  public static String getThemeName(Context context, int themeId) {
    // Both 0 and -1 stand for no theme here and give the empty string rather than a resource
    // lookup.
    return themeId != 0 && themeId != -1 ? context.getResources().getResourceEntryName(themeId)
        : "";
  }
}
