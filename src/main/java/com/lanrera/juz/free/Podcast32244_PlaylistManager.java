/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and rejects it when it is older than a maximum age. EXPAND builds a full playlist from four
 * string-array resources, using the statically held current playlist as its template, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and under "STATUS" in private shared preferences, which the static readStatus, isLoading,
 * isExpanding, isSaving and isSaved helpers read from any component. Results travel by broadcast
 * plus the static slot, which callers fill through setCurrentPlaylist before EXPAND or SAVE and
 * read back after a loaded or expanded broadcast.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast32244_PlaylistManager extends IntentService {

	public Podcast32244_PlaylistManager() {
		super("Podcast32244_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * while onHandleIntent may still be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it after their
	 * work to report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static hand-off slot shared with callers: they store a template or a playlist to save here
	 * before starting EXPAND or SAVE, and a successful LOAD or EXPAND replaces it before
	 * broadcasting.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Compares the file's stored timestamp with the time taken before opening, and reads the
	 * playlist only after that test. Example: a maxage of one day (86,400,000 ms) and a file
	 * stamped 25 hours ago give an age of 90,000,000 ms, so the status becomes STALE and null is
	 * returned. A maxage of 0 or less skips the test, a negative age counts as stale, and a
	 * cancelled or failed loader returns null with the status left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (loader != null)
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return pl;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper base) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = base.getSharedPreferences("com.lanrera.juz.free.Podcast32244.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
			if (sp.contains("STATUS"))
				rval = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return rval;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * True while a load or expand is under way: its broadcast will deliver the playlist.
	 */
	static boolean hasPlaylist(ContextWrapper base) {
		return isLoading(base);
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast. Success sets SAVED, broadcasts PLAYLIST_SAVED with the file name and
	 * returns before that error path.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent onSuccess = new Intent();
				onSuccess.setAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_SAVED");
				onSuccess.addCategory(Intent.CATEGORY_DEFAULT);
				onSuccess.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(onSuccess);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so a readStatus call from another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sp = this.getSharedPreferences("com.lanrera.juz.free.Podcast32244.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", value.name());
				e.commit();
			}
		}
	}

	/**
	 * Receivers learn which stage failed from the STATUS extra, so setStatus must run first; the
	 * file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent onError = new Intent();
		onError.setAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.ERROR");
		onError.addCategory(Intent.CATEGORY_DEFAULT);
		onError.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			onError.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
		if (playlistid != null)
			onError.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		sendBroadcast(onError);
	}

	static boolean isExpanding(ContextWrapper base) {
		return readStatus(base) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper base) {
		PlaylistStatus s = readStatus(base);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaved(ContextWrapper base) {
		return readStatus(base) == PlaylistStatus.SAVED;
	}

	static boolean isSaving(ContextWrapper base) {
		PlaylistStatus s = readStatus(base);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isRunning() || loader.isPending()))
				loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param i
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
				final long maxage = i.getLongExtra("com.lanrera.juz.free.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxage);
					// Cancellation is checked only after loadPlaylist returns, because the flags
					// are set from the main thread while the worker is busy. Any of the three
					// signals turns the result into CANCELLED_LOADING, even if a playlist was
					// read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null here means STALE, NOT_FOUND, ERROR_LOADING, or a loader that stopped with
				// the status still LOADING; the STATUS extra tells receivers which.
				if (pl == null) {
					Intent onNotLoaded = new Intent();
					onNotLoaded.setAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					onNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					onNotLoaded.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
					onNotLoaded.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(onNotLoaded);
				}
				else if (pl != null) {
					Intent onFresh = new Intent();
					onFresh.setAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_LOADED");
					onFresh.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is placed in the static slot before the broadcast goes out, so
					// receivers can fetch it with getCurrentPlaylist.
					currentPlaylist = pl;
					onFresh.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(onFresh);
				}
			}
			else if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a template stored through setCurrentPlaylist, EXPAND fails with
				// ERROR_EXPANDING and no extras.
				Playlist src = currentPlaylist;
				if (src == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistid = src.id;
				// Read resource string arrays needed for expanding
				final int filesresid = i.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.FILES_RES_ID",0);
				final int titlesresid = i.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.TITLES_RES_ID",0);
				final int descrsresid = i.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				final int typesresid = i.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				final String filename = i.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a name other than the empty string; a null name passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && i.getBooleanExtra("com.lanrera.juz.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
				Playlist pl = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,src.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(src.id,src.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesresid);
							String[] titles = res.getStringArray(titlesresid);
							String[] descriptions = res.getStringArray(descrsresid);
							String[] types = res.getStringArray(typesresid);
							expander.author = src.author;
							expander.link = src.link;
							expander.summary = src.summary;
							expander.image = src.image;
							pl = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				if (expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistid);
					return;
				}
				else if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistid);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				if (pl != null) {
					Intent onExpanded = new Intent();
					onExpanded.setAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					onExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					onExpanded.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					sendBroadcast(onExpanded);
				}
				if (save)
					savePlaylist(pl,filename);
				return;
			} else if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
			else if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever the static slot holds, so callers set it first.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, i.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME"));
				return;
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, on the calling thread, so that they
		// take effect while a request is still being processed: the cancelled
		// flag is set, the loader and expander are told to stop and the
		// service stops itself.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null ) {
						loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
