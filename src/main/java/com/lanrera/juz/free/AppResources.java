package com.lanrera.juz.free;

/** Resource tables that the views read under their own names. */
public final class AppResources {
  public static final class Styleable {
    public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
  }
}
