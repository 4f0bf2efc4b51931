/*
 * Keeps the cache records of one cache file in memory, keyed by track URI in the order they were
 * first added. Every setter goes through record(), which creates a missing record, while every
 * getter reads through getItem(), which gives a blank record without adding it. The records are
 * written as a JSON array by toJson() and read back by fromJson(); that same text is what a Parcel
 * carries, so the loader, the saver and the screens share one format. A listener, when set, hears
 * of status changes only.
 */
package com.lanrera.juz.free;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The records of one cache file, kept in memory; setting a record creates it. */
public class AudioCacheMap implements CacheManager, Parcelable {

  /**
   * A shared instance; any setter called on it adds records that every holder of EMPTY then sees.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final Map<String, CacheItem> items = new LinkedHashMap<>();
  private CacheListener listener;

  /**
   * Gets or creates the record for a URI, so a setter never fails on an unknown key.
   */
  private CacheItem record(String fileName) {
    CacheItem item = items.get(fileName);
    if (item == null) {
      item = new CacheItem();
      items.put(fileName, item);
    }
    return item;
  }

  @Override
  public CacheItem getItem(String fileName) {
    CacheItem item = items.get(fileName);
    // A blank record has status NONE, is not downloaded, has progress -1 and an empty path.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public String getCacheDirPath() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
  }

  @Override
  public void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public void setProgress(String fileName, int progress) {
    record(fileName).progress = progress;
  }

  @Override
  public void updateProgress(String fileName, int progress, CacheItem.CacheStatus status) {
    // Progress is set first so that a listener woken by the status change reads the new progress.
    setProgress(fileName, progress);
    setStatus(fileName, status);
  }

  @Override
  public void setStatus(String fileName, CacheItem.CacheStatus status) {
    CacheItem item = record(fileName);
    // Setting the same status twice notifies the listener only once.
    if (item.status != status) {
      item.status = status;
      if (listener != null) {
        listener.onStatusChanged(fileName, status);
      }
    }
  }

  @Override
  public void setFilePath(String fileName, String filePath) {
    record(fileName).filePath = filePath;
  }

  @Override
  public void setDownloaded(String fileName, boolean downloaded) {
    record(fileName).downloaded = downloaded;
  }

  @Override
  public boolean hasItem(String fileName) {
    return items.containsKey(fileName);
  }

  @Override
  public boolean isCached(String fileName) {
    return getItem(fileName).downloaded;
  }

  @Override
  public int getProgress(String fileName) {
    return getItem(fileName).progress;
  }

  @Override
  public CacheItem.CacheStatus getStatus(String fileName) {
    return getItem(fileName).status;
  }

  @Override
  public String getFilePath(String fileName) {
    return getItem(fileName).filePath;
  }

  @Override
  public String getFileName(String fileName) {
    // For an unknown URI the path is empty, so the name is empty too.
    return new File(getFilePath(fileName)).getName();
  }

  /** The URI's file name behind a number that no file in the folder has yet. */
  @Override
  public String createFilePath(String fileName) {
    // For an address ending in ep.mp3 the name is ep.mp3, and the loop tries 1-ep.mp3, then
    // 2-ep.mp3 and so on until it finds one not on disk. Nothing is created here, so the path is
    // only free until something writes to it.
    String name = URLUtil.guessFileName(fileName, null, null);
    File file;
    for (int n = 1; (file = new File(getCacheDirPath(), n + "-" + name)).exists(); n++) {
    }
    return file.getPath();
  }

  /** The records as the cache file holds them. */
  String toJson() throws JSONException {
    JSONArray records = new JSONArray();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      // Each record keeps the URI as its key plus the four fields of the CacheItem, with the
      // status given by its enum name.
      records.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
          .put("downloaded", item.downloaded).put("progress", item.progress)
          .put("filePath", item.filePath));
    }
    return records.toString();
  }

  static AudioCacheMap fromJson(String json) throws JSONException {
    AudioCacheMap map = new AudioCacheMap();
    JSONArray records = new JSONArray(json);
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.getJSONObject(i);
      // A URI that appears twice in the array ends with the values of its last entry.
      CacheItem item = map.record(record.getString("uri"));
      // An unknown status name throws IllegalArgumentException, which the loader catches as an
      // error.
      item.status = CacheItem.CacheStatus.valueOf(record.getString("status"));
      item.downloaded = record.getBoolean("downloaded");
      item.progress = record.getInt("progress");
      item.filePath = record.getString("filePath");
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    try {
      // The listener is not written, so a map rebuilt from a Parcel has none.
      out.writeString(toJson());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      try {
        return fromJson(in.readString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
