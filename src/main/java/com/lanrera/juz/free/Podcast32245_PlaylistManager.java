package com.lanrera.juz.free;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on a worker thread. CANCEL is acted on in
 * onStartCommand so it can stop a job that is already running. Every state change is stored in
 * shared preferences so readStatus can poll it.
 */
public class Podcast32245_PlaylistManager extends IntentService	{

	/**
	 * This is static, so a playlist loaded by one intent is still there for a later EXPAND or
	 * SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker.
	 */
	private volatile boolean cancelled;
	private volatile com.lanrera.juz.free.Playlist.PlaylistBuilder expander;
	private volatile com.lanrera.juz.free.Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast32245_PlaylistManager()	{
		super("Podcast32245_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() 	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Cancelled and
	 * failed loads leave the status unchanged.
	 */
	private Playlist loadPlaylist(String s, long l) 	{
	
	Playlist playlist=null;
	
        loader = new com.lanrera.juz.free.Playlist.PlaylistLoader();
    	
        if(loader!=null) {
            try{
	              long l1 = System.currentTimeMillis();
	              loader.open(this, s);
	              if(loader.isCancelled() || loader.hasFailed())
	             	 return null;
             	  // Age is measured from just before open. With a 24 h maximum, a playlist saved
             	  // 25 h earlier is STALE, and a timestamp in the future is too.
             	  long l2 = l1 - loader.timestamp;
	              // l is the maximum allowed age; a non-positive value disables the check
	              if(l > 0L && (l2 < 0L || l2 > l)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
	              } 
	              Playlist playlist1 = loader.readPlaylist(this);
	              setStatus(PlaylistStatus.FRESH);
	              playlist = playlist1;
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
	 * Returns UNKNOWN when nothing has been stored. An unrecognised stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper instance )
	{
		SharedPreferences sp = (SharedPreferences)instance.getSharedPreferences("com.lanrera.juz.free.Podcast32245.PlaylistManager", 0);
		if(sp==null || !sp.contains("STATUS")) {
	        return PlaylistStatus.UNKNOWN;
		}
	    return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

	static void setCurrentPlaylist(Playlist playlist)	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String s)	{
	
		// A null playlist or a null or empty filename is reported and broadcast as ERROR_SAVING
		// rather than thrown.
		if(playlist==null || s == null || "".equals(s)) {
	     	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(s, null);
		} else	{
			setStatus(PlaylistStatus.SAVING);
			loader = new com.lanrera.juz.free.Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
			    try {
	    		    loader.write(this, s);
    				setStatus(PlaylistStatus.SAVED);
    				Intent intent = new Intent();
    				intent.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				intent.addCategory("android.intent.category.DEFAULT");
    				intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", s);
    				sendBroadcast(intent);
    			} catch(IOException ioexception) {
			        ioexception.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(s, null);
			    }
			}
		}
	}

	/**
	 * commit() writes synchronously, so the status is stored before the next step runs.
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
	 * STATUS carries whatever setStatus stored last, so set the status before calling this.
	 */
	private void broadcastError(String s, String s1)	{
		android.content.Intent intent = new Intent();
		intent.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
		if(s != null)
			intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", s);
		if(s1 != null)
			intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", s1);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextwrapper)	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextwrapper)	{
		PlaylistStatus playlistStatus = readStatus(contextwrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper)	{
		PlaylistStatus playlistStatus = readStatus(contextwrapper);
		// EXPANDING also counts as saving, because an expand may be followed by a save.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()	{
		super.onCreate();
	}

	@Override
	public void onDestroy()	{
		// A save in progress is left to finish. Only a load that is reading or parsing gets
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.action = com.lanrera.juz.free.Playlist.PlaylistLoader.LoaderAction.CANCEL;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)	{
		if(intent != null)	{
			String s = intent.getAction();
			if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.LOAD".equals(s))	{
				setStatus(PlaylistStatus.LOADING);
				String s1 = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long l = intent.getLongExtra("com.lanrera.juz.free.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(s1 == null || "".equals(s1))	{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(s1, null);
				} else	{
					Playlist playlist = loadPlaylist(s1, l);
					// Cancellation is checked after loading, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was read.
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(s1, null);
					} else if(playlist != null) {
						if(playlist!= null) {
					        Intent intent1 = new Intent();
					        intent1.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        intent1.addCategory("android.intent.category.DEFAULT");
					        // currentPlaylist is replaced only on success. A failed or cancelled
					        // load keeps the previous playlist.
					        currentPlaylist = playlist;
					        intent1.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", s1);
					        sendBroadcast(intent1);
					    }
					} else {
						Intent intent2 = new Intent();
						intent2.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						// The status may still be LOADING here when the loader failed without
						// setting a state.
						intent2.putExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME", s1);
						sendBroadcast(intent2);
					}
				}
			} else if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.EXPAND".equals(s))	{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded. Without one it reports ERROR_EXPANDING
				// with no id.
				Playlist playlist1 = currentPlaylist;
				Playlist playlist2;
				if(playlist1 != null)	{
					playlist2 = null;
					String s3 = playlist1.id;
					boolean flag = false;
					// All four ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so the caller must supply each one.
					int i = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.FILES_RES_ID", 0);
					int j = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.TITLES_RES_ID", 0);
					int k = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int l = intent.getIntExtra("com.lanrera.juz.free.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String s4 = intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. Saving then ends in ERROR_SAVING inside
					// savePlaylist.
					if(!"".equals(s4) && intent.getBooleanExtra("com.lanrera.juz.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						flag = true;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						return;
					} else {
						if(playlist1 != null)	{
							Resources resources = getResources();
							if(resources != null)	{
								expander = new com.lanrera.juz.free.Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
								if(expander != null)	{
									String as[] = resources.getStringArray(i);
									String as1[] = resources.getStringArray(j);
									String as2[] = resources.getStringArray(k);
									String as3[] = resources.getStringArray(l);
									expander.author = playlist1.author;
									expander.link = playlist1.link;
									expander.summary = playlist1.summary;
									expander.image = playlist1.image;
									playlist2 = expander.expand(as, as1, as2, as3).build();
								}
							} else
								playlist2 = null;
						}
					} 
					// A cancel during build is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, s3);
					} else if(playlist2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist2!= null) {
							Intent intent3 = new Intent();
							intent3.setAction("com.lanrera.juz.free.Podcast32245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent3.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist2;
							intent3.putExtra("com.lanrera.juz.free.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
							sendBroadcast(intent3);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if(flag)
							savePlaylist(playlist2, s4);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, s3);
					}
				} else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.SAVE".equals(s))	{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME"));
			} else if("com.lanrera.juz.free.Podcast32245.PlaylistManager.action.CANCEL".equals(s))	{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)	{
		// CANCEL is handled here because queued intents reach onHandleIntent only after the
		// current job. cancelled is never reset in this instance.
		if(intent != null && "com.lanrera.juz.free.Podcast32245.PlaylistManager.action.CANCEL".equals(intent.getAction()))	{
			cancelled = true;
			
			if(loader != null)
				loader.action = com.lanrera.juz.free.Playlist.PlaylistLoader.LoaderAction.CANCEL;
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, i, j);
	}

}
