package com.lanrera.juz.free;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A podcast: its tracks, the current one, and how playback moves between them. */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum ExpandMode { MANUAL }

  /** MANUAL is the user's next; AUTOMATIC is the end of a track, which repeats one track. */
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  public String id;
  public String title;
  public String author;
  public String link;
  public String summary;
  public String image;
  public String version;
  public String created;
  /** The folder of the playlist's bundled (asset) tracks. */
  public String folder;
  /** The episode screen of this playlist, and the part of its name the id starts with. */
  public String activityClassName;
  public String activityClassSuffix;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public ExpandMode expandMode = ExpandMode.MANUAL;
  /** What the player does with this playlist; AudioService keeps it in step. */
  public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  private int currentIndex = -1;
  /** The play order while shuffling: a permutation of the indexes, rebuilt when exhausted. */
  private List<Integer> shuffleOrder;

  Playlist(List<AudioItem> items) {
    this.items = items;
  }

  /** Whether any entry of the track arrays is a feed, which must be expanded into episodes. */
  public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
    String[] types = context.getResources().getStringArray(typesArrayId);
    int count = Math.min(types.length, context.getResources().getStringArray(filesArrayId).length);
    for (int i = 0; i < count; i++) {
      if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  /** The same podcast: equal ids. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The very same playlist object. */
  public boolean isEqualTo(Object other) {
    return this == other;
  }

  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  /** -1 when absent. */
  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  /** The index of the first track with the URI, -1 when absent. */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The URI of the track at the index, null for an index outside the list. */
  public String getUri(int index) {
    return isValidIndex(index) ? items.get(index).uri : null;
  }

  /** Makes the track at the index current; false for an index outside the list. */
  public boolean selectTrack(int index) {
    if (!isValidIndex(index)) {
      return false;
    }
    currentIndex = index;
    return true;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** Null for an index outside the list. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** -1 when no track is current. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  /**
   * Moves to the next track in play order. At the end it wraps only with ALL_TRACKS; the end of a
   * track (AUTOMATIC) stays on it with ONE_TRACK. Returns false when there is no next track.
   */
  public boolean next(AdvanceMode mode) {
    if (items.isEmpty()) {
      return false;
    }
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
      return true;
    }
    List<Integer> order = playOrder();
    int position = order.indexOf(currentIndex);
    if (position + 1 < order.size()) {
      currentIndex = order.get(position + 1);
      return true;
    }
    if (repeatMode != RepeatMode.ALL_TRACKS) {
      return false;
    }
    // A new round goes on to another track than the one that ended it, where there is one.
    int last = currentIndex;
    shuffleOrder = null;
    currentIndex = -1;
    List<Integer> round = playOrder();
    if (round.size() > 1 && round.get(0) == last) {
      Collections.swap(round, 0, 1);
    }
    currentIndex = round.get(0);
    return true;
  }

  /** Moves to the previous track in play order; wraps to the last only with ALL_TRACKS. */
  public boolean previous() {
    List<Integer> order = playOrder();
    int position = order.indexOf(currentIndex);
    if (position > 0) {
      currentIndex = order.get(position - 1);
      return true;
    }
    if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
      return false;
    }
    currentIndex = order.get(order.size() - 1);
    return true;
  }

  private List<Integer> playOrder() {
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      shuffleOrder = null;
      return order;
    }
    if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
      // The current track leads, so a new order goes on from where playback is.
      Collections.shuffle(order);
      if (order.remove((Integer) currentIndex)) {
        order.add(0, currentIndex);
      }
      shuffleOrder = order;
    }
    return shuffleOrder;
  }

  /** Builds a playlist from the track arrays, and expands its feeds into episodes. */
  public static class PlaylistBuilder {
    public String id;
    public String title;
    public String author;
    public String link;
    public String summary;
    public String image;
    public String version;
    public String created;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String folder;
    public String episodeClassName;

    private final List<AudioItem> items = new ArrayList<>();
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;
    private boolean failed;

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /** Adds the entries of the track arrays as they are; feeds stay unexpanded. */
    public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
        int descriptionsArrayId, int typesArrayId) {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesArrayId);
      String[] titles = res.getStringArray(titlesArrayId);
      String[] descriptions = res.getStringArray(descriptionsArrayId);
      String[] types = res.getStringArray(typesArrayId);
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], titles[i], descriptions[i],
            AudioItem.TrackType.valueOf(types[i])));
      }
      return this;
    }

    /**
     * Adds the entries, each feed replaced by its episodes. A feed that cannot be fetched or read
     * fails the whole expansion: build() then gives null.
     */
    public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      started = true;
      running = true;
      try {
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
          if (type != AudioItem.TrackType.FEED) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            continue;
          }
          HttpURLConnection connection = HttpTransfer.openConnection(files[i],
              "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
          if (connection == null) {
            throw new IOException("Not a feed address: " + files[i]);
          }
          try (InputStream in = connection.getInputStream()) {
            readFeed(in);
          } finally {
            connection.disconnect();
          }
        }
      } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
        e.printStackTrace();
        failed = true;
      } finally {
        running = false;
      }
      return this;
    }

    /** Each RSS item with an enclosure becomes a track; the parser gives local names. */
    private void readFeed(InputStream in) throws IOException, XmlPullParserException {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(in, null);
      AudioItem item = null;
      String channelAuthor = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
          event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if ("item".equals(name)) {
            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
            item.artist = channelAuthor;
          } else if ("enclosure".equals(name) && item != null) {
            item.uri = parser.getAttributeValue(null, "url");
          } else if (item == null) {
            if ("author".equals(name)) {
              channelAuthor = parser.nextText();
            }
          } else if ("title".equals(name)) {
            item.title = parser.nextText();
          } else if ("description".equals(name)) {
            item.description = parser.nextText();
          } else if ("pubDate".equals(name)) {
            item.pubDate = parser.nextText();
          } else if ("duration".equals(name)) {
            item.duration = parseSeconds(parser.nextText());
          } else if ("author".equals(name)) {
            item.artist = parser.nextText();
          }
        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
          if (item != null && item.uri != null) {
            item.album = title;
            items.add(item);
          }
          item = null;
        }
      }
    }

    /** "h:mm:ss", "mm:ss" or plain seconds. */
    private static int parseSeconds(String text) {
      int seconds = 0;
      for (String part : text.trim().split(":")) {
        seconds = seconds * 60 + Integer.parseInt(part.trim());
      }
      return seconds;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      return running;
    }

    public boolean isPending() {
      return !started;
    }

    /** Null when expanding failed or was cancelled. */
    public Playlist build() {
      if (failed || cancelled) {
        return null;
      }
      Playlist playlist = new Playlist(new ArrayList<>(items));
      playlist.id = id;
      playlist.title = title;
      playlist.author = author;
      playlist.link = link;
      playlist.summary = summary;
      playlist.image = image;
      playlist.version = version;
      playlist.created = created;
      playlist.expandMode = expandMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.folder = folder;
      playlist.activityClassName = episodeClassName;
      playlist.activityClassSuffix = String.valueOf(id).split("/")[0];
      return playlist;
    }
  }

  /** Saves a playlist as JSON in the app's files folder, and reads it back with its time. */
  public static class PlaylistLoader {

    public enum LoaderAction { CANCEL }

    /** Set from another thread to stop the loader between its steps. */
    public volatile LoaderAction action;
    /** The file's modification time, in milliseconds since the epoch, once opened. */
    public long timestamp;

    private Playlist playlist;
    private String json;
    private volatile boolean started;
    private volatile boolean running;
    private boolean failed;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads the file. @throws FileNotFoundException when there is none */
    public void open(Context context, String filename) throws IOException {
      started = true;
      running = true;
      try {
        File file = new File(context.getFilesDir(), filename);
        if (!file.exists()) {
          throw new FileNotFoundException(file.getPath());
        }
        timestamp = file.lastModified();
        if (!isCancelled()) {
          json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
      } catch (FileNotFoundException e) {
        throw e;
      } catch (IOException e) {
        failed = true;
        throw e;
      } finally {
        running = false;
      }
    }

    /** The playlist of the opened file. @throws IOException when it is not a playlist */
    public Playlist readPlaylist(Context context) throws IOException {
      try {
        JSONObject root = new JSONObject(json);
        JSONArray tracks = root.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
              track.optString("description", null),
              AudioItem.TrackType.valueOf(track.getString("type")));
          item.pubDate = track.optString("pubDate", null);
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.duration = track.optInt("duration");
          items.add(item);
        }
        Playlist read = new Playlist(items);
        read.id = root.optString("id", null);
        read.title = root.optString("title", null);
        read.author = root.optString("author", null);
        read.link = root.optString("link", null);
        read.summary = root.optString("summary", null);
        read.image = root.optString("image", null);
        read.version = root.optString("version", null);
        read.created = root.optString("created", null);
        read.folder = root.optString("folder", null);
        read.activityClassName = root.optString("activityClassName", null);
        read.activityClassSuffix = String.valueOf(read.id).split("/")[0];
        read.repeatMode = RepeatMode.valueOf(root.getString("repeatMode"));
        read.shuffleMode = ShuffleMode.valueOf(root.getString("shuffleMode"));
        return read;
      } catch (JSONException | IllegalArgumentException | NullPointerException e) {
        failed = true;
        throw new IOException("Not a playlist file", e);
      }
    }

    /** Writes the playlist given to the constructor. */
    public void write(Context context, String filename) throws IOException {
      started = true;
      running = true;
      try {
        JSONObject root = new JSONObject();
        root.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
            .put("link", playlist.link).put("summary", playlist.summary)
            .put("image", playlist.image).put("version", playlist.version)
            .put("created", playlist.created).put("folder", playlist.folder)
            .put("activityClassName", playlist.activityClassName)
            .put("repeatMode", playlist.repeatMode.name())
            .put("shuffleMode", playlist.shuffleMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("type", item.type.name())
              .put("pubDate", item.pubDate).put("artist", item.artist).put("album", item.album)
              .put("duration", item.duration));
        }
        root.put("tracks", tracks);
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
          out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
      } catch (JSONException e) {
        failed = true;
        throw new IOException(e);
      } finally {
        running = false;
      }
    }

    public boolean isCancelled() {
      return action == LoaderAction.CANCEL;
    }

    public boolean hasFailed() {
      return failed;
    }

    public boolean isRunning() {
      return running;
    }

    public boolean isPending() {
      return !started;
    }
  }
}
