/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers.
 * Outcomes go out as broadcasts carrying a filename, playlist id or status name, and a successful
 * load or expand replaces the static current playlist that EXPAND and SAVE later read. A CANCEL
 * intent is handled in onStartCommand before it reaches the queue: it sets the cancelled flag and
 * signals the running tasks, and onHandleIntent checks those signals after its long steps.
 */
package com.lanrera.juz.free;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Podcast32248_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives a single service instance; set after a successful load or expand and
   * read as the input for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; both set this task's action to CANCEL. savePlaylist also stores its
   * writer here.
   */
  private volatile Playlist.PlaylistLoader playlistLoadTask;
  private volatile Playlist.PlaylistBuilder expandTask;
  /**
   * Set by a CANCEL intent and never reset in this class, so for the rest of this instance's life
   * queued LOAD and EXPAND requests end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value persisted by setStatus; broadcastError reads it, and onDestroy checks
   * it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Podcast32248_PlaylistManager(){
    super("Podcast32248_PlaylistManager");
  }

  /**
   * Get the current (last loaded or expanded) playlist
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }

  /**
   * Returns the loaded playlist, or null when the open was cancelled or failed, the file is stale,
   * missing or unreadable. Sets STALE, NOT_FOUND, ERROR_LOADING or FRESH; a cancelled or failed
   * open leaves the status as the caller set it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

    Playlist playlist = null;
    playlistLoadTask = new Playlist.PlaylistLoader();
    if (playlistLoadTask != null) {
      try {
        // Taken before open, so the time spent opening does not add to the file's age.
        final long loadStartTime = System.currentTimeMillis();
        playlistLoadTask.open(this, filename);

        //bail if load was cancelled, or an error occurred, else get the loaded playlist
        if (playlistLoadTask.isCancelled() || playlistLoadTask.hasFailed()) {
          return playlist;
        }
        else {
          //check how old the playlist is
          final long ageMillis = loadStartTime - playlistLoadTask.timestamp;
          // A max age of zero or less turns the check off; a timestamp later than the load start
          // (negative age) also counts as stale. Example: max age 86,400,000 ms and age 90,000,000
          // ms gives STALE and null.
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        // Reached only after the age check passes, so a stale file is never parsed.
        playlist = playlistLoadTask.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException fex) {
        // Caught before the broader IOException so a missing file reports NOT_FOUND rather than
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes; returns UNKNOWN when nothing is
   * stored. valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
   * constant name.
   */
  static PlaylistStatus readStatus(final ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sPrefs =  wrapper.getSharedPreferences(
        "com.lanrera.juz.free.Podcast32248.PlaylistManager", Context.MODE_PRIVATE);
    if (sPrefs != null && sPrefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setCurrentPlaylist(final Playlist playlist){
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist through a PlaylistLoader wrapping it; on success sets SAVED and broadcasts
   * PLAYLIST_SAVED with the filename, otherwise sets ERROR_SAVING and sends an ERROR broadcast. A
   * null playlist or a null or empty filename fails before any write.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {

    //bail, nothing to do
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;

    }
    setStatus(PlaylistStatus.SAVING);

    // Replaces playlistLoadTask, so a CANCEL in onStartCommand targets this writer, while
    // onDestroy leaves it alone because status is SAVING.
    playlistLoadTask = new Playlist.PlaylistLoader(playlist);
    if (playlistLoadTask == null) {
      return;
    }

    try {
      playlistLoadTask.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent i = new Intent();
      i.setAction("com.lanrera.juz.free.Podcast32248.PlaylistManager.broadcast.PLAYLIST_SAVED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(i);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
   */
  private void setStatus(final PlaylistStatus s) {
    status = s;
    SharedPreferences sPrefs =  getSharedPreferences(
        "com.lanrera.juz.free.Podcast32248.PlaylistManager", Context.MODE_PRIVATE);
    if (sPrefs != null) {
      SharedPreferences.Editor editor = sPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", s.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the status field's value at call time, so callers set the error status first. Either
   * argument may be null, and its extra is then left out.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent i = new Intent();
    i.setAction("com.lanrera.juz.free.Podcast32248.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
    if (filename !=  null) {
      //error creating playlist
      i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      //error expanding playlist
      i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }

  /**
   * These helpers read the persisted status, so they work from any ContextWrapper without a
   * reference to the running service.
   */
  static boolean isExpanding(final ContextWrapper wrapper){
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper wrapper){
    final PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper wrapper){
    final PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  @Override public void onCreate(){
    super.onCreate();
  }

  /**
   * Flags the loader to CANCEL only when it is running or pending and no save is under way,
   * letting a save in progress go on; a running or pending builder is cancelled.
   */
  @Override public void onDestroy(){
    //only cancel loadTask if not saving
    if (status != PlaylistStatus.SAVING &&
        playlistLoadTask != null &&
        (playlistLoadTask.isRunning() || playlistLoadTask.isPending() ))
    {
      playlistLoadTask.action  = Playlist.PlaylistLoader.LoaderAction.CANCEL;
    }
    if (expandTask != null &&
        (expandTask.isRunning() || expandTask.isPending()) ) {
        expandTask.cancel();
    }
    super.onDestroy();
  }

  /**
   * Called on the worker thread for each queued intent in turn; an unknown action or a null intent
   * does nothing, and CANCEL is a no-op here.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      //PLAYLIST_LOAD
      if ("com.lanrera.juz.free.Podcast32248.PlaylistManager.action.LOAD".equals(action)) {
        // Persisted before the filename check so isLoadingOrExpanding reports true while the file
        // is read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is missing.
        final long  maxAgeMillis = intent.getLongExtra(
            "com.lanrera.juz.free.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // A CANCEL seen earlier sets cancelled, and one during the load marks the loader, so
        // either turns the result into CANCELLED_LOADING even when a playlist was read.
        if (cancelled ||
            (playlistLoadTask != null && playlistLoadTask.isCancelled()) ||
            (expandTask != null && expandTask.isCancelled()) )
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {

          final Playlist loadedPlaylist = playlist;
          //broadcast the successfully loaded playlist
          if (loadedPlaylist != null) {
            Intent i = new Intent();
            i.setAction("com.lanrera.juz.free.Podcast32248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before the broadcast is sent, so receivers calling getCurrentPlaylist get
            // the new playlist.
            setCurrentPlaylist(loadedPlaylist);
            i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
          }
        }
        else {
          // Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
          // LOADING when the loader reported failure.
          Intent i = new Intent();
          i.setAction("com.lanrera.juz.free.Podcast32248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
          i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(i);
        }
      }
      //PLAYLIST_EXPAND
      else if ("com.lanrera.juz.free.Podcast32248.PlaylistManager.action.EXPAND".equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = getCurrentPlaylist();
        if (playlist != null ) {
          final String expandPlaylistId = playlist.id;
          Playlist expandedPlaylist = null;
          // Missing ids default to 0, and getStringArray(0) throws Resources.NotFoundException, so
          // callers supply all four.
          final int filesResId = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra(
              "com.lanrera.juz.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra(
              "com.lanrera.juz.free.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String playlistFilename = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
          // Needs the flag and a filename other than the empty string; a missing (null) filename
          // still passes here and then ends in ERROR_SAVING inside savePlaylist.
          final boolean saveAfterExpand = (!"".equals(playlistFilename)) &&
              intent.getBooleanExtra("com.lanrera.juz.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          //bail
          if (cancelled) {
            // A CANCEL handled before this intent leaves cancelled set, so expansion is skipped.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          }
          //continue
          else {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                // Stored in the shared field before use so a CANCEL from the main thread can reach
                // it while expand runs.
                expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expandTask != null) {
                  String[] newFiles = res.getStringArray(filesResId);
                  String[] newTitles = res.getStringArray(titlesResId);
                  String[] newDescriptions = res.getStringArray(descriptionsResId);
                  String[] newTrackTypes = res.getStringArray(trackTypesResId);

                  Playlist.PlaylistBuilder builder = expandTask;
                  // Carries the current playlist's version, author, summary and creation time
                  // over; id and title go in through the constructor.
                  builder.version = playlist.version;
                  builder.author = playlist.author;
                  builder.summary = playlist.summary;
                  builder.created = playlist.created;
                  expandedPlaylist = builder.expand(
                      newFiles, newTitles, newDescriptions, newTrackTypes).build();
                }
              }
            }
          }

          //bail if expansion was cancelled
          if ( (expandTask != null && expandTask.isCancelled()) ) {
            // A cancel that reached the builder during expand discards its result.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expandPlaylistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent i = new Intent();
              i.setAction("com.lanrera.juz.free.Podcast32248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast, as with LOAD.
              setCurrentPlaylist(expandedPlaylist);
              i.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(i);
            }
            //save the expanded file
            if (saveAfterExpand) {

              // Runs inline after the EXPANDED broadcast, moving status to SAVING and then SAVED
              // or ERROR_SAVING, with its own broadcast.
              savePlaylist(expandedPlaylist, playlistFilename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, expandPlaylistId);
          }
        }
        else {
          // Nothing has been loaded or expanded yet, so the error has neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      //PLAYLIST_SAVE
      else if ("com.lanrera.juz.free.Podcast32248.PlaylistManager.action.SAVE".equals(action)) {
        // Also set inside savePlaylist; a null current playlist or filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      //PLAYLIST_CANCEL
      else if ("com.lanrera.juz.free.Podcast32248.PlaylistManager.action.CANCEL".equals(action)) {
        //cancelling is handled in onStartCommand()
      }
    }//intent != null
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts on work
   * already running instead of waiting behind it; the CANCEL intent still goes to super and is
   * queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.lanrera.juz.free.Podcast32248.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistLoadTask != null) {
            playlistLoadTask.action  = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if (expandTask != null) {
            expandTask.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
