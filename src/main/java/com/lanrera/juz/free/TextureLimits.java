package com.lanrera.juz.free;

/** The largest bitmap a hardware-accelerated canvas takes, read by MaxTextureSizeLinearLayout. */
public class TextureLimits {
  public static int maxBitmapWidth;
  public static int maxBitmapHeight;
}
