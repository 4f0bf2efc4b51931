package com.lanrera.juz.free;

import android.os.Environment;

/** Checks of the external storage that the download cache lives on. */
public class StorageUtils {

  public static boolean isExternalStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Whether a download can go into the cache now. */
  public static boolean canDownload() {
    return isExternalStorageAvailable();
  }
}
