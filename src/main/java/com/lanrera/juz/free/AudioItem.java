package com.lanrera.juz.free;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an episode file, a live stream, a bundled file, or a feed to expand. */
public class AudioItem implements Parcelable {

  /** Where a track comes from; the track-types arrays name these constants. */
  public enum TrackType {
    REMOTE_FILE, LIVE_STREAM, ASSET, LOCAL_FILE, RESOURCE, FEED;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }
  }

  public String uri;
  public String title;
  public String description;
  public String pubDate;
  public String artist;
  public String album;
  /** In seconds; 0 when unknown. */
  public int duration;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return new AudioItem("", "", "", TrackType.REMOTE_FILE);
  }

  public boolean isLiveStream() {
    return type == TrackType.LIVE_STREAM;
  }

  /** A live stream can only be streamed, never downloaded. */
  public boolean isStreamOnly() {
    return type == TrackType.LIVE_STREAM;
  }

  /** An episode file on the web, which the cache can hold. */
  public boolean isDownloadable() {
    return type == TrackType.REMOTE_FILE;
  }

  /** A remote track that the cache cannot hold. */
  public boolean isRemoteOnly() {
    return isRemote() && !isDownloadable();
  }

  /** A feed that was never expanded cannot be played. */
  public boolean isUnsupported() {
    return type == TrackType.FEED;
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  public boolean isLocal() {
    return type == TrackType.LOCAL_FILE;
  }

  public boolean isResource() {
    return type == TrackType.RESOURCE;
  }

  /** Whether the track comes over the network: an episode file or a live stream. */
  public boolean isRemote() {
    return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
  }

  public boolean isSameAs(AudioItem other) {
    return other != null && uri != null && uri.equals(other.uri);
  }

  public static boolean areSame(AudioItem first, AudioItem second) {
    return first == null ? second == null : first.isSameAs(second);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()));
      item.pubDate = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.duration = in.readInt();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(pubDate);
    out.writeString(artist);
    out.writeString(album);
    out.writeInt(duration);
  }
}
