package com.lanrera.juz.free;

/** The records of downloaded episode files, one per URI. */
public interface CacheManager {

  /** Told of each change of an item's status. */
  interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus newStatus);
  }

  CacheItem getItem(String fileName);

  /** The folder the downloaded files go in. */
  String getCacheDirPath();

  void setListener(CacheListener listener);

  void setProgress(String fileName, int progress);

  void updateProgress(String fileName, int progress, CacheItem.CacheStatus status);

  void setStatus(String fileName, CacheItem.CacheStatus status);

  void setFilePath(String fileName, String filePath);

  void setDownloaded(String fileName, boolean downloaded);

  boolean hasItem(String fileName);

  /** Whether the item's file has been downloaded. */
  boolean isCached(String fileName);

  /** The saved play position in milliseconds, or -1 when there is none. */
  int getProgress(String fileName);

  CacheItem.CacheStatus getStatus(String fileName);

  String getFilePath(String fileName);

  String getFileName(String fileName);

  /** A new path in the cache folder for a download of the URI. */
  String createFilePath(String fileName);
}
