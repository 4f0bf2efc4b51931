/*
 * Tests the per-podcast PlaylistManager IntentService subclasses against the stub podcast host.
 * run builds a manager and derives its action prefix from the class name. It then calls the
 * protected onHandleIntent by reflection on the test thread, so each request has finished before
 * the assertions read the broadcasts, the static current playlist or the stored status. Expansion
 * takes its feed data from string arrays that res looks up by name, and the tests read outcomes
 * from the action and STATUS extra of the last broadcast.
 */
package com.lanrera.juz.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  static final String EXTRA = "com.lanrera.juz.free.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void startHost() throws Exception {
    PodcastHost.start(new File("stubs/host/files"));
  }

  /** Starts the manager and hands it the intent as its worker thread would. */
  static void run(Class<? extends IntentService> manager, String action, Intent extras)
      throws Exception {
    // For example, Podcast32246_PlaylistManager gives Podcast32246, and so the action
    // com.lanrera.juz.free.Podcast32246.PlaylistManager.action.EXPAND.
    String podcast = manager.getSimpleName().replace("_PlaylistManager", "");
    Intent intent = new Intent(extras).setAction(
        "com.lanrera.juz.free." + podcast + ".PlaylistManager.action." + action);
    // create runs onCreate only; the intent is then handled directly, with no worker thread or
    // start command.
    IntentService service = Robolectric.buildService(manager, intent).create().get();
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(service, intent);
  }

  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Throws if nothing has been broadcast yet.
    return sent.get(sent.size() - 1);
  }

  private static Playlist template(String id) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Podcast");
    return builder.build();
  }

  static Intent expandExtras(String podcast, String filename, boolean save) {
    Intent extras = new Intent()
        .putExtra(EXTRA + "FILES_RES_ID", res(podcast + "_track_files"))
        .putExtra(EXTRA + "TITLES_RES_ID", res(podcast + "_track_titles"))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(podcast + "_track_descriptions"))
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(podcast + "_track_types"))
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    // With a null filename, FILENAME is left out entirely; an empty string is still put.
    return filename == null ? extras : extras.putExtra(EXTRA + "FILENAME", filename);
  }

  private static int res(String name) {
    // Returns 0 when no array of that name exists in the app's resources.
    return RuntimeEnvironment.getApplication().getResources()
        .getIdentifier(name, "array", "com.lanrera.juz.free");
  }

  @Test
  public void expandFetchesTheFeedThenSavesWhenAsked() throws Exception {
    // Expansion works on the current playlist, so a template with only an id and title is set
    // first.
    Podcast32246_PlaylistManager.setCurrentPlaylist(template("Podcast32246/list"));
    run(Podcast32246_PlaylistManager.class, "EXPAND",
        expandExtras("Podcast32246", "Podcast32246_playlist.json", true));

    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // With saving asked for, PLAYLIST_SAVED comes last, so the expanded broadcast is the one
    // before it.
    Intent expanded = sent.get(sent.size() - 2);
    assertEquals("com.lanrera.juz.free.Podcast32246.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        expanded.getAction());
    assertEquals("Podcast32246/list", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist playlist = Podcast32246_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, playlist.size());
    // The first item is the feed's third episode.
    assertEquals("http://localhost:8224/audio/32246_3.wav", playlist.getItem(0).uri);
    assertEquals("com.lanrera.juz.free.Podcast32246.PlaylistManager.broadcast.PLAYLIST_SAVED",
        lastBroadcast().getAction());
    assertTrue(new File(app.getFilesDir(), "Podcast32246_playlist.json").exists());
  }

  @Test
  public void expandOfABadFeedReportsErrorExpanding() throws Exception {
    Podcast32248_PlaylistManager.setCurrentPlaylist(template("Podcast32248/list"));
    // FILES_RES_ID is pointed at the titles array, and the expansion fails with ERROR_EXPANDING,
    // which is also what readStatus then returns.
    Intent extras = expandExtras("Podcast32248", null, false)
        .putExtra(EXTRA + "FILES_RES_ID", res("Podcast32248_track_titles"));
    run(Podcast32248_PlaylistManager.class, "EXPAND", extras);

    assertEquals("com.lanrera.juz.free.Podcast32248.PlaylistManager.broadcast.ERROR",
        lastBroadcast().getAction());
    assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast32248_PlaylistManager.readStatus(app));
  }

  @Test
  public void saveThenLoadGivesTheSamePlaylist() throws Exception {
    Podcast32247_PlaylistManager.setCurrentPlaylist(template("Podcast32247/list"));
    run(Podcast32247_PlaylistManager.class, "EXPAND", expandExtras("Podcast32247", "", false));
    run(Podcast32247_PlaylistManager.class, "SAVE",
        new Intent().putExtra(EXTRA + "FILENAME", "Podcast32247_playlist.json"));
    assertEquals("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_SAVED",
        lastBroadcast().getAction());

    // Clearing the current playlist means LOAD must rebuild everything from the saved file.
    Podcast32247_PlaylistManager.setCurrentPlaylist(null);
    run(Podcast32247_PlaylistManager.class, "LOAD",
        new Intent().putExtra(EXTRA + "FILENAME", "Podcast32247_playlist.json"));

    assertEquals("com.lanrera.juz.free.Podcast32247.PlaylistManager.broadcast.PLAYLIST_LOADED",
        lastBroadcast().getAction());
    // A file saved moments ago loads as FRESH.
    assertEquals(PlaylistStatus.FRESH, Podcast32247_PlaylistManager.readStatus(app));
    Playlist loaded = Podcast32247_PlaylistManager.getCurrentPlaylist();
    assertEquals("Podcast32247/list", loaded.id);
    assertEquals(3, loaded.size());
    assertEquals("Episode 3", loaded.getItem(0).title);
    assertEquals("Mon, 07 Dec 2026 08:00:00 +0000", loaded.getItem(0).pubDate);
    assertEquals(2, loaded.getItem(0).duration);
  }

  @Test
  public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
    File file = new File(app.getFilesDir(), "Podcast32245_playlist.json");
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
    new Playlist.PlaylistLoader(builder.build()).write(app, file.getName());
    // Backdated two days (2 × 86400000 ms), so the file counts as STALE and is not loaded.
    file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
    Intent load = new Intent().putExtra(EXTRA + "FILENAME", file.getName());

    run(Podcast32245_PlaylistManager.class, "LOAD", load);
    assertEquals("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        lastBroadcast().getAction());
    assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

    file.delete();
    // With the file gone, LOAD reports NOT_FOUND and leaves no current playlist.
    run(Podcast32245_PlaylistManager.class, "LOAD", load);
    assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    assertNull(Podcast32245_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void cancelStopsTheManagerAndALaterRequestOfItIsCancelled() throws Exception {
    Intent cancel = new Intent("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.CANCEL");
    Podcast32244_PlaylistManager manager =
        Robolectric.buildService(Podcast32244_PlaylistManager.class, cancel).create()
            .startCommand(0, 1).get();
    assertTrue(shadowOf(manager).isStoppedBySelf());

    Intent load = new Intent("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.LOAD")
        .putExtra(EXTRA + "FILENAME", "Podcast32244_playlist.json");
    // A request handled after the cancel is not carried out; it reports CANCELLED_LOADING.
    manager.onHandleIntent(load);
    assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

    Podcast32248_PlaylistManager.setCurrentPlaylist(template("Podcast32248/list"));
    Podcast32248_PlaylistManager cancelled = Robolectric.buildService(
        Podcast32248_PlaylistManager.class,
        new Intent("com.lanrera.juz.free.Podcast32248.PlaylistManager.action.CANCEL"))
        .create().startCommand(0, 1).get();
    // A cancelled expand must send exactly one broadcast, whose status is CANCELLED_EXPANDING.
    int sent = shadowOf(app).getBroadcastIntents().size();
    cancelled.onHandleIntent(new Intent(expandExtras("Podcast32248", "", false))
        .setAction("com.lanrera.juz.free.Podcast32248.PlaylistManager.action.EXPAND"));
    assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
    assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void staticStatusCallsFollowTheManager() throws Exception {
    // Before any request has run, the stored status is UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, Podcast32244_PlaylistManager.readStatus(app));
    Podcast32244_PlaylistManager.setCurrentPlaylist(template("Podcast32244/list"));

    run(Podcast32244_PlaylistManager.class, "EXPAND",
        expandExtras("Podcast32244", "Podcast32244_playlist.json", true));

    // After an expand with saving, the manager reports saved, neither expanding nor loading, and
    // hasPlaylist false, while the current playlist holds at least three items.
    assertTrue(Podcast32244_PlaylistManager.isSaved(app));
    assertFalse(Podcast32244_PlaylistManager.isExpanding(app));
    assertFalse(Podcast32244_PlaylistManager.isLoading(app));
    assertFalse(Podcast32244_PlaylistManager.hasPlaylist(app));
    assertNotNull(Podcast32244_PlaylistManager.getCurrentPlaylist().getItem(2));
  }
}
