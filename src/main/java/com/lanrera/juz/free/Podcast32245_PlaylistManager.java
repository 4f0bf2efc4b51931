/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and keeps the
 * resulting playlist in a static field that other code reads through getCurrentPlaylist. Each
 * step's progress is written to a private SharedPreferences "STATUS" key, which the static is*
 * helpers read back, and outcomes are announced by broadcasts in the DEFAULT category. LOAD reads
 * a file and rejects it when it is older than a maximum age. EXPAND rebuilds the current playlist
 * from four resource string arrays and can chain a save, while SAVE writes the current playlist.
 * CANCEL is handled in onStartCommand on the main thread and sets flags that the worker checks
 * after a load or expansion returns.
 */
package com.lanrera.juz.free;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32245_PlaylistManager extends IntentService	{

	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread; nothing in this
	 * class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
	 * the worker thread may be using them.
	 */
	private volatile com.lanrera.juz.free.Playlist.PlaylistBuilder expander;
	private volatile com.lanrera.juz.free.Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last value setStatus persisted, used for the STATUS extra in
	 * broadcasts and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast32245_PlaylistManager()	{
		super("Podcast32245_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() 	{
		return currentPlaylist;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IO error, and
	 * sets a matching status in every case except cancellation and loader failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) 	{
	
	Playlist playlist=null;
	
        // Stored in the field before open() so that a CANCEL arriving during the read can reach
        // it.
        loader = new com.lanrera.juz.free.Playlist.PlaylistLoader();
    	
        if(loader!=null) {
            try{
	              long startTime = System.currentTimeMillis();
	              loader.open(this, fileName);
	              // Status stays LOADING here, so onHandleIntent decides between CANCELLED_LOADING
	              // and PLAYLIST_NOT_LOADED.
	              if(loader.isCancelled() || loader.hasFailed())
	             	 return null;
             	  // For example, with maxAge of one day (86,400,000 ms) and a file stamped two
             	  // days earlier, age is 172,800,000 and the playlist is STALE; a timestamp in the
             	  // future gives a negative age, which is also STALE.
             	  long age = startTime - loader.timestamp;
	              // maxAge is the maximum allowed age; a non-positive value disables the check
	              if(maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
	              } 
	              playlist = loader.readPlaylist(this);
	              setStatus(PlaylistStatus.FRESH);
	         } catch(FileNotFoundException filenotfoundexception){
	              setStatus(PlaylistStatus.NOT_FOUND);
	         } catch(IOException ioexception) {
            	  ioexception.printStackTrace();
           	      setStatus(PlaylistStatus.ERROR_LOADING);
	         }
    }

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		SharedPreferences sp = context.getSharedPreferences("com.lanrera.juz.free.Podcast32245.PlaylistManager", MODE_PRIVATE);
		if(sp==null || !sp.contains("STATUS")) {
	        return PlaylistStatus.UNKNOWN;
		}
	    return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

	static void setCurrentPlaylist(Playlist playlist)	{
		currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING with an ERROR broadcast for a null playlist or an empty or null file
	 * name, and otherwise announces PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)	{
	
		if(playlist==null || fileName == null || "".equals(fileName)) {
	     	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
		} else	{
			// Set before writing so that isSaving reports true during the write and onDestroy
			// leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new com.lanrera.juz.free.Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
			    try {
	    		    loader.write(this, fileName);
    				setStatus(PlaylistStatus.SAVED);
    				Intent intent = new Intent();
    				intent.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				intent.addCategory("android.intent.category.DEFAULT");
    				intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", fileName);
    				sendBroadcast(intent);
    			} catch(IOException ioexception) {
			        ioexception.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(fileName, null);
			    }
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus playlistStatus)	{
		status = playlistStatus;
		android.content.SharedPreferences prefs = getSharedPreferences("com.lanrera.juz.free.Podcast32245.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)	{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)	{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so the status must be set before calling this for receivers to
	 * learn which step failed.
	 */
	private void broadcastError(String fileName, String playlistId)	{
		android.content.Intent intent = new Intent();
		intent.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null)
			intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null)
			intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextwrapper)	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, so both report true during an expansion.
	 */
	static boolean isLoading(ContextWrapper contextwrapper)	{
		PlaylistStatus playlistStatus = readStatus(contextwrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper)	{
		PlaylistStatus playlistStatus = readStatus(contextwrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()	{
		super.onCreate();
	}

	@Override
	public void onDestroy()	{
		// A loader is not cancelled while saving, so an interrupted service does not abandon a
		// write partway.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.action = com.lanrera.juz.free.Playlist.PlaylistLoader.LoaderAction.CANCEL;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)	{
		if(intent != null)	{
			String action = intent.getAction();
			if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.LOAD".equals(action))	{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				long maxAge = intent.getLongExtra("com.lanrera.juz.free.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(fileName == null || "".equals(fileName))	{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else	{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load returns, so it takes precedence even
					// over a playlist that was read successfully.
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist != null) {
						if(playlist!= null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory("android.intent.category.DEFAULT");
					        // Assigned before the broadcast so that receivers calling
					        // getCurrentPlaylist see the new playlist.
					        currentPlaylist = playlist;
					        broadcast.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", fileName);
					        sendBroadcast(broadcast);
					    }
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.EXPAND".equals(action))	{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loaded = currentPlaylist;
				Playlist expanded;
				if(loaded != null)	{
					expanded = null;
					String playlistId = loaded.id;
					boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
					// A null file name passes this check because "".equals(null) is false; the
					// later save then reports ERROR_SAVING.
					if(!"".equals(saveFileName) && intent.getBooleanExtra("com.lanrera.juz.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else {
						if(loaded != null)	{
							Resources resources = getResources();
							if(resources != null)	{
								// The builder copies id, title, author, link, summary and image
								// from the loaded playlist, so only the track list comes from the
								// resource arrays.
								expander = new com.lanrera.juz.free.Playlist.PlaylistBuilder(loaded.id, loaded.title);
								if(expander != null)	{
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] = resources.getStringArray(descriptionsResId);
									String trackTypes[] = resources.getStringArray(trackTypesResId);
									expander.author = loaded.author;
									expander.link = loaded.link;
									expander.summary = loaded.summary;
									expander.image = loaded.image;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							} else
								expanded = null;
						}
					} 
					// An expander cancellation overrides a built result, as with loading.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expanded!= null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// Replaced before broadcasting so that receivers reading
							// getCurrentPlaylist get the expanded version.
							currentPlaylist = expanded;
							broadcast.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						// Runs in the same worker call, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expanded, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.SAVE".equals(action))	{
				// With no current playlist, savePlaylist turns this into ERROR_SAVING and an ERROR
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME"));
			} else if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.CANCEL".equals(action))	{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)	{
		// Intercepted here because onStartCommand runs on the main thread immediately, while
		// onHandleIntent would only see CANCEL after the queued work had finished.
		if(intent != null && "com.lanrera.juz.free.Podcast32245.PlaylistManager.action.CANCEL".equals(intent.getAction()))	{
			cancelled = true;
			
			if(loader != null)
				loader.action = com.lanrera.juz.free.Playlist.PlaylistLoader.LoaderAction.CANCEL;
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels a loader or expander that is
			// still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
