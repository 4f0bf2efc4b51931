package com.lanrera.juz.free;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast32244 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Turns cache-service broadcasts into row refreshes, toasts and autoplay. It is registered
	 * without a handler, so onReceive runs on the main thread and may touch the views and the
	 * playlist field directly.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				// A DOWNLOADED or ALREADY_IN_CACHE event matters only if its source URI is in this
				// activity's playlist; an index of -1 means it belongs to another list, and
				// nothing happens.
				String fromUri = intent
						.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUri);
					}
					if (index != -1) {
						// AUTOPLAY is set when the download-and-play entry starts the download by
						// intent. The player is given this list first so that TRACK_INDEX refers
						// to it, and bindPlayer brings up the connection if none is bound or
						// pending.
						boolean autoplay = intent.getBooleanExtra(
								"com.lanrera.juz.free.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheEnabled(true);
							}
							Intent playintent = new Intent(
									"com.lanrera.juz.free.audio.action.PLAY", null,
									Podcast32244.this, AudioService.class);
							playintent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE",
									2);
							playintent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX",
									index);
							startService(playintent);
							bindPlayer();
						}
					}
				}
			} else if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The toast appears only when the deleted file belongs to a track of this
					// list.
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast32244.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
				// Only this activity's own cache file, the one cacheConnection switches the
				// service to, triggers a new sync pass and a row refresh.
				if (filename != null && filename.equals(CACHE_FILE)) {
					// Synchronize cache
					if (syncTask != null) {
						// The previous pass is asked to stop first. It checks isCancelled before
						// each item, so only the newest pass keeps changing entries.
						syncTask.cancel(true);
					}
					syncTask = new CacheSyncTask();
					if (syncTask != null) {
						syncTask.execute();
					}

					// We may need to update the cache flags
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast32244.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives player broadcasts. Every one is dropped unless the player holds this playlist, so
	 * playback of another list cannot move this seek bar or status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Currently we don't do anything that pertains to a different
			// playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
				intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Do nothing
			} else if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action)) {
				// The broadcast position is in the seek bar's own units, so it is applied directly
				// and also formatted for the elapsed-time label. The label is looked up on first
				// use and kept in timeCurrentView.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(
							"com.lanrera.juz.free.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						String timeString = TimeFormatter.formatTime(seekPos);
						timeCurrentView.setText(timeString);
					}
				}
			} else if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lanrera.juz.free.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
				// Player errors replace the status line instead of showing a toast. setStatusText
				// also stores the text so that onSaveInstanceState can restore it.
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Applies results from the background playlist manager. A loaded or expanded list replaces the
	 * playlist field, a failed load falls back to expanding, and an expansion error only ends the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// playing is decided before the field is replaced. It is true when the player has
				// no list or holds the same list as the old playlist, and then the new instance is
				// pushed to the player below.
				boolean playing = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist)) {
						playing = true;
					}
				}

				// Repeat is reset to OFF, while shuffle is carried over: getShuffleMode still
				// reads the old playlist, because the field is replaced only afterwards.
				Playlist.RepeatMode prevRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffle = getShuffleMode();

				Playlist loaded = Podcast32244_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = prevRepeat;
					playlist.shuffleMode = prevShuffle;
					// setPlaylistFromService copies the player's current track and state onto the
					// new list before refreshList hands it to the adapter. savePlaylist then
					// writes it back through the manager.
					setPlaylistFromService(playlist);
					refreshList();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so that onPrepareOptionsMenu re-evaluates
					// goto_current_track for the new list.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved copy was usable, so the list is rebuilt from the resource arrays.
				// expandPlaylist starts the refresh animation, which PLAYLIST_EXPANDED or an
				// ERROR_EXPANDING status stops.
				expandPlaylist();
			} else if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding, and the refresh
				// animation is stopped at the end.
				boolean playing = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist)) {
						playing = true;
					}
				}

				Playlist.RepeatMode prevRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffle = getShuffleMode();
				Playlist loaded = Podcast32244_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = prevRepeat;
					playlist.shuffleMode = prevShuffle;
					setPlaylistFromService(playlist);
					refreshList();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.lanrera.juz.free.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for any string that is not a
					// PlaylistStatus constant name, so the STATUS extra must carry the enum's
					// exact name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrera.juz.free.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanrera.juz.free.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles each playlist entry's cache record with the disk and the player, off the main
	 * thread. Downloaded flags are cleared when their file is gone, queued downloads are started,
	 * stale PLAYING or STREAMING marks become STOPPED, and the player's current item gets its live
	 * status. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
		CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// One list for the whole run, though a load or expand may replace the field meanwhile.
			final Playlist playlist = Podcast32244.this.playlist;
			// Set by any change to a cache entry; onPostExecute refreshes the adapter only when it
			// is true.
			boolean dirty = false;

			// First, do sanity checks
			if (playlist != null && audioCacheService != null) {
				// Both checks are read once, before the loop, so every item in one pass is judged
				// against the same answer.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.canDownload();

				if (audioService != null) {
					// When the player holds another list, playingItem falls back to
					// AudioItem.empty() so isSameAs always gets an argument. With playing false,
					// every PLAYING or STREAMING entry goes to STOPPED whatever sameItem says.
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingItem = playing ? audioService
							.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked on each item, so a pass that a newer pass replaced, or that
						// onStop cancelled, ends early.
						if (isCancelled()) {
							break;
						}
						AudioItem ai = playlist.getItem(i);
						if (ai != null) {
							String uriString = ai.uri;
							boolean sameItem = ai.isSameAs(playingItem);
							if (audioCacheService.hasItem(uriString)) {
								CacheItem ci = audioCacheService
										.getItem(uriString);
								// Forget downloads whose file is no longer there
								if (ci.downloaded
										&& !(storageAvailable && isCachedFileAvailable(uriString))) {
									audioCacheService.setDownloaded(
											uriString, false);
									dirty = true;
								}

								CacheItem.CacheStatus status = ci.status;
								// A queued entry starts downloading only when downloads are
								// allowed and the item is a remote file that is not a live stream;
								// any other queued entry keeps its QUEUED status.
								if (downloadAllowed
										&& status == CacheItem.CacheStatus.QUEUED) {
									if (ai.isRemote() && !ai.type.isLiveStream()) {
										audioCacheService.startDownload(
												ai.uri, false, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING) {
									if (!playing || !sameItem) {
										audioCacheService.setStatus(
												uriString,
												CacheItem.CacheStatus.STOPPED);
										dirty = true;
									}
								}
							}
							// The item the player is on gets the player's live state: STREAMING or
							// PLAYING while playing, and PAUSED while paused. In any other player
							// state its entry is left untouched and continue moves to the next
							// item.
							if (playing && sameItem) {
								CacheItem.CacheStatus status = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else if (audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setStatus(uriString, status);
								dirty = true;
							}
						}
					}
				} else {
					// Without a bound player only the missing-file check runs, and statuses are
					// left as they are.
					int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = playlist.getItem(i);
						if (ai != null) {
							String uriString = ai.uri;
							if (audioCacheService.hasItem(uriString)
									&& audioCacheService.getItem(uriString).downloaded
									&& !(storageAvailable && isCachedFileAvailable(uriString))) {
								audioCacheService.setDownloaded(
										uriString, false);
								dirty = true;
							}
						}
					}
				}
			} else if (playlist != null) {
			}
			return dirty;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean dirty) {
			// The adapter is redrawn only when this pass changed at least one entry.
			if (!isCancelled() && dirty) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Name of this activity's cache file. cacheConnection switches the cache service to it, and
	 * the LOADED broadcast is matched against it.
	 */
	private static final String CACHE_FILE = "Podcast32244_cache.dat";

	/**
	 * File that the manager loads from and saves to; loadPlaylist, expandPlaylist and savePlaylist
	 * all pass it.
	 */
	private static final String PLAYLIST_FILE = "Podcast32244_playlist.json";

	/**
	 * Base of analyticsEventName, which lowercases it to build "podcast_event".
	 */
	private static final String TAG = "Podcast";

	/**
	 * Key under which setRepeatMode stores the mode's enum name in a shared preferences file.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys written by saveListPosition with the playlist state name and the current track index.
	 */
	private static final String PREF_PLAYLIST_STATE = "playerState";

	private static final String PREF_PLAYLIST_TRACK = "currentTrack";

	/**
	 * First fully visible row, saved in onPause and before a refresh and read back by refreshList
	 * to restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Bundle key for lastBadUrl, so a stream that failed is still skipped after the activity is
	 * recreated.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Bundle key for refreshAnimating, so a spinner requested before recreation starts again once
	 * the menu is rebuilt.
	 */
	private static final String KEY_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	private static final String KEY_NEED_ACTION = "NeedRefreshAction";

	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Bundle keys for the status text and the track-info dialog contents, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	static final String KEY_STATUS_TEXT = "StatusText";

	static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

	static final String KEY_TRACK_TITLE = "TrackInfoTitle";

	static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";

	static final String KEY_TRACK_ARTIST = "TrackInfoArtist";

	static final String KEY_TRACK_YEAR = "TrackInfoYear";

	static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";

	static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";

	static final String KEY_TRACK_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Context-menu group ids. onCreateItemContextMenu uses them as each entry's group and the
	 * track position as its item id, and onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;

	private static final int CONTEXT_MENU_NOTIFICATION = 2;

	private static final int CONTEXT_MENU_ALARM = 3;

	private static final int CONTEXT_MENU_SHARE = 4;

	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

	private static final int CONTEXT_MENU_DOWNLOAD = 12;

	private static final int CONTEXT_MENU_CANCEL = 13;

	private static final int CONTEXT_MENU_STREAM = 14;

	private static final int CONTEXT_MENU_PLAY = 15;

	private static final int CONTEXT_MENU_PAUSE = 16;

	private static final int CONTEXT_MENU_STOP = 17;

	private static final int CONTEXT_MENU_RESTART = 18;

	private static final int CONTEXT_MENU_UNCACHE = 19;

	private static final int CONTEXT_MENU_INFO = 6;

	/**
	 * Static switch checked before the download entries are offered in a row's context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
	 * they are shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Used by isParentReachable to decide whether up navigation has a parent to go to.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	private boolean titleVisible = false;

	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * The Bound flags turn true in the connection callbacks, and the Starting flags are set when
	 * bindService is called. A second bind is not issued while the first is pending, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean audioBound = false;

	private boolean cacheBound;

	private boolean audioStarting = false;

	private boolean cacheStarting;

	private Podcast32244.CacheSyncTask syncTask;

	/**
	 * Each flag gates the matching set-as-sound branch in onContextItemSelected; while a flag is
	 * false its branch breaks and the method still returns true without acting.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	/**
	 * Each receiver is non-null only while registered. onStart registers one only when it is null,
	 * and onStop unregisters and clears it, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Elapsed-time label, looked up on first use by the position updates.
	 */
	private TextView timeCurrentView;

	/**
	 * Status line view, found on first use by setStatusText. It is cleared in onStop and playTrack
	 * so the next call looks it up again.
	 */
	private TextView trackTitleView;

	private String statusText;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog, set by showTrackInfo and saved across recreation.
	 */
	int trackInfoScrollY;

	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is active, and it
	 * is saved so that onCreate can tell the fetch was pending.
	 */
	AudioItem pendingItem;

	/**
	 * The running info fetch, cancelled when its progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	InfoFetchTask infoTask;

	/**
	 * Last live-stream URL whose info fetch failed with code -1 or -3. isNewBadUrl compares
	 * against it so that stream is not queried again. Being volatile, a write from any thread is
	 * visible to the main thread.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource track list can be expanded by the manager. It decides in onCreate
	 * between loading a saved list and building one, and in onRestart and onStop whether the
	 * manager is used.
	 */
	private boolean playlistExpandable;

	/**
	 * True only after a fresh start. Whichever of refreshList or audioConnection first sees both a
	 * playlist and a player may start track 0, and then clears it.
	 */
	private boolean pendingRefresh;

	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Remembers that a spinner was requested while no refresh menu item existed;
	 * onCreateOptionsMenu starts it when the menu is built.
	 */
	private boolean refreshAnimating;

	/**
	 * Whether the options menu keeps the refresh item; it is false for lists that cannot be
	 * expanded.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * The list on screen. A manager broadcast or the player's instance in audioConnection can
	 * replace it, so code that uses it across background work takes a local copy first, as
	 * CacheSyncTask does.
	 */
	private Playlist playlist;

	private CacheManager cacheItems;

	/**
	 * Play mode read from preferences on every start, so a changed preference applies when the
	 * screen returns.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Service references set in the connection callbacks; onDestroy clears the player reference.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private SeekBar seekBar;

	/**
	 * Reused by setRepeatMode, so quick repeated changes update one toast instead of queuing
	 * several.
	 */
	private Toast toast = null;

	private int defaultTextColor = -536870913;

	private int defaultSubtitleColor = -536870913;

	private int toolbarColor;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityThemes.
	 */
	int themeColor = -1;

	/**
	 * Request code and track position waiting on a permission dialog or the settings screen. -1 in
	 * both means nothing is pending, and every outcome resets them to -1.
	 */
	private int pendingPermission = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Request codes for the storage permission request. onRequestPermissionsResult and
	 * requestSetSoundPermission map each one to a RingtoneManager type.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;

	private static final int PERMISSION_SET_NOTIFICATION_TONE = 2;

	private static final int PERMISSION_SET_ALARM = 3;

	private static final int ACTION_REQUEST_MANAGE_WRITE_SETTINGS = 50;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32244_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Updates the seek bar and elapsed time from the player once, then re-posts itself on the seek
	 * bar every 1000 ms while the player is playing. It stops rescheduling when playback stops or
	 * when seekBar or audioService is null.
	 */
	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has none; the bar still receives the
					// value, but the label shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String timeString = TimeFormatter.formatTime(position);
							timeCurrentView.setText(timeString);
						}
					} else {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text: the title, an optional parenthesised group of album, artist and
	 * publication date, then the URI, all passed to the listening_to string. Example: title T,
	 * artist A, no album or date, URI u gives "T (A) u". An item without a title gives just its
	 * URI.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				title = name;
				String album = item.album;
				String artist = item.artist;
				String year = item.pubDate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							// The pubDate text is parsed and shown as an abbreviated date in the
							// device locale.
							Date date = DateParser.parse(year);
							title += ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					title = item.uri;
				}
			}
		}
		// The name is always wrapped in listening_to, so callers never receive the raw title on
		// its own.
		title = getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Storage step of the set-as-sound chain, reached after write-settings. If storage permission
	 * is missing it asks for it, through a rationale dialog when Android advises one; a grant
	 * comes back in onRequestPermissionsResult with the same code. If permission is already held,
	 * setAsSound runs at once and the pending pair is cleared.
	 */
	private void requestSetSoundPermission(int requestCode, int positionToSet) {
		pendingPermission = requestCode;
		pendingTrackIndex = positionToSet;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this, permission);
			if (rationale) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending code is sent as the request code, so
									// onRequestPermissionsResult can map it back to the sound
									// type.
									ActivityCompat.requestPermissions(
											Podcast32244.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermission);
									break;
								// Declining or dismissing clears the pending pair, so a later
								// result cannot act on a stale request.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermission = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingPermission = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermission = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { permission },
						requestCode);
			}
		} else {
			// Maps the request code to a RingtoneManager type; any other code does nothing.
			switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				setAsSound(positionToSet, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION_TONE:
				setAsSound(positionToSet, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				setAsSound(positionToSet, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermission = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Each entry carries its action in the group id and the track position in the item id, as set
	 * in onCreateItemContextMenu. Handled groups return true; a group whose guard fails breaks and
	 * still returns true after the switch, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed) {
					// On API level M and later, the write-settings grant comes before the storage
					// request. requestWriteSettingsPermission opens the settings screen, and
					// onActivityResult resumes the chain.
					if (canWriteSettings()) {
						requestSetSoundPermission(PERMISSION_SET_RINGTONE,
								itemId);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_SET_RINGTONE, itemId);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetSoundPermission(
								PERMISSION_SET_NOTIFICATION_TONE, itemId);
					} else {
						requestWriteSettingsPermission(
								PERMISSION_SET_NOTIFICATION_TONE, itemId);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetSoundPermission(PERMISSION_SET_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_SET_ALARM,
								itemId);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					String message;
					Intent intent = null;
					if (playlist != null) {
						// itemId is the track position, so it indexes the playlist directly.
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							message = describeTrack(ai);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ActivityThemes.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_INFO:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						ai.type.isLiveStream();
						// The item is kept for onPrepareDialog, which starts the matching info
						// fetch when the progress dialog is shown.
						pendingItem = ai;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
						// With the cache service bound, the download starts directly. Otherwise
						// the service is started with a DOWNLOAD intent whose AUTOPLAY is true,
						// and its DOWNLOADED broadcast later makes AudioCacheServiceReceiver play
						// the track.
						if (audioCacheService != null) {
							audioCacheService.startDownload(
									ai.uri, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.lanrera.juz.free.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.lanrera.juz.free.extra.FROM_URI",
											ai.uri);
							downloadIntent.putExtra(
									"com.lanrera.juz.free.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(
									ai.uri, false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.lanrera.juz.free.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.lanrera.juz.free.extra.FROM_URI",
											ai.uri);
							downloadIntent.putExtra(
									"com.lanrera.juz.free.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case CONTEXT_MENU_CANCEL:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				return true;
			// Stream and play share playTrack, which resumes from the stored progress when the
			// cache service knows one.
			case CONTEXT_MENU_STREAM:
			case CONTEXT_MENU_PLAY:
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop apply only when the player holds this list and this row is its
				// current track; otherwise the case breaks and returns true without effect.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Podcast32244.this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					Intent intent = new Intent(audioService.getStopAction(), null,
							Podcast32244.this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// Rewind on the playing track seeks the player to 0 and resets its stored progress. On
			// any other track only the stored progress is reset, which needs the cache service.
			// Rows are redrawn when either happened.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean playing = false;
					boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingSamePlaylist && playlist.isCurrentIndex(itemId)) {
						playing = true;
					}
					if (playing) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						playing = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							playing = true;
						}
					}
					if (playing) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The delete is sent directly or by a DELETE intent; the resulting DELETED broadcast
			// shows the toast in AudioCacheServiceReceiver.
			case CONTEXT_MENU_UNCACHE:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(ai.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.lanrera.juz.free.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.lanrera.juz.free.extra.FROM_URI",
									ai.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		// An entry with item id -1 carries no track position and goes to the superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * First step of the set-as-sound chain when the app cannot yet write system settings. It
	 * records the request, asks the user, and on OK opens the system page for this package;
	 * onActivityResult continues with requestSetSoundPermission once the grant is there.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int positionToSet) {
		pendingPermission = requestCode;
		pendingTrackIndex = positionToSet;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI limits the settings page to this app.
							intent.setData(Uri
									.parse("package:com.lanrera.juz.free"));
							startActivityForResult(intent,
									ACTION_REQUEST_MANAGE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermission = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermission = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Returns the localized name of a RingtoneManager type for error messages. Any other value
	 * throws IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getSoundTypeName(int type) {
		String typeName = "";
		int id = 0;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		typeName = getString(id);
		return typeName;
	}

	/**
	 * Builds a row's long-press menu. Rows that cannot be downloaded (local, stream-only or
	 * already cached) get player controls; downloadable rows get download, cancel and stream
	 * entries chosen by cache status. Without the cache service only the header and the share
	 * entry appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int positionToSet) {
		if (playlist != null && playlist.isValidIndex(positionToSet)) {
			AudioItem ai = playlist.getItem(positionToSet);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean enabled = false;
				// enabled first means "downloadable": a remote item that is not stream-only and
				// not cached. In the branch below it is reused to mean that this row is the
				// player's current track.
				if (ai != null && ai.isRemote() && !ai.isStreamOnly()
						&& !audioCacheService.isCached(ai.uri)) {
					enabled = true;
				}
				if (!enabled) {
					boolean playing = false;
					if (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
						playing = true;
					}
					if (playing && playlist.isCurrentIndex(positionToSet)) {
						enabled = true;
					}
					// The list's stored playback state, copied from the player in
					// setPlaylistFromService, picks the controls. Play is offered unless the
					// current row is playing, Pause while playing or preparing, Stop unless
					// stopped, and Rewind once the player position is past 0.
					AudioService.PlaybackState playbackState = playlist.state;
					if (!enabled || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, positionToSet, 0,
								R.string.audio_context_menu_play);
					}
					// A row that is not current offers Rewind only when the cache remembers a
					// position past 0 for it.
					if (enabled) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, positionToSet, 0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, positionToSet, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_RESTART, positionToSet, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(ai.uri) > 0) {
						menu.add(CONTEXT_MENU_RESTART, positionToSet, 0,
								R.string.audio_context_menu_rewind);
					}
					if (ai != null && audioCacheService.isCached(ai.uri)) {
						menu.add(CONTEXT_MENU_UNCACHE, positionToSet, 0,
								R.string.audio_context_menu_delete);
					}
				} else {
					// Download entries appear only when the item is not queued, downloading,
					// downloaded or playing; download-and-play is also hidden while the item
					// streams.
					if (downloadEnabled) {
						CacheItem.CacheStatus status;
						boolean queueable = true;
						String uriString = ai.uri;
						if (audioCacheService != null) {
							status = audioCacheService.getStatus(uriString);
							if (status == CacheItem.CacheStatus.QUEUED
									|| status == CacheItem.CacheStatus.DOWNLOADING
									|| status == CacheItem.CacheStatus.DOWNLOADED
									|| status == CacheItem.CacheStatus.PLAYING) {
								queueable = false;
							}
						}
						if (queueable) {
							status = audioCacheService.getStatus(uriString);
							if (status != CacheItem.CacheStatus.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY,
										positionToSet, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, positionToSet, 0,
									R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only while a download is running.
					boolean active = false;
					String uriString = ai.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService
								.getStatus(uriString);
						if (status == CacheItem.CacheStatus.DOWNLOADING) {
							active = true;
						}
					}
					if (active) {
						menu.add(CONTEXT_MENU_CANCEL, positionToSet, 0,
								R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					active = true;
					uriString = ai.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService
								.getStatus(uriString);
						if (status == CacheItem.CacheStatus.STREAMING
								|| status == CacheItem.CacheStatus.DOWNLOADING
								|| status == CacheItem.CacheStatus.DOWNLOADED
								|| status == CacheItem.CacheStatus.PLAYING) {
							active = false;
						}
					}
					if (active) {
						menu.add(CONTEXT_MENU_STREAM, positionToSet, 0,
								R.string.audio_context_menu_stream);
					}
					boolean playing = false;
					if (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
						playing = true;
					}
					// Here the controls follow the player's live state rather than the list's
					// stored state.
					boolean current = playing && playlist.isCurrentIndex(positionToSet);
					if (current && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, positionToSet, 0,
								R.string.audio_context_menu_pause);
					}
					if (current && (audioService.isPlaying()
							|| audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, positionToSet, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null) {
							int position = audioService
									.getPosition();
							if (position > 0) {
								menu.add(CONTEXT_MENU_RESTART,
										positionToSet, 0,
										R.string.audio_context_menu_rewind);
							}
						}
					} else if (audioCacheService.getProgress(ai.uri) > 0) {
						menu.add(CONTEXT_MENU_RESTART, positionToSet, 0,
								R.string.audio_context_menu_rewind);
					}
				}
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, positionToSet, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Return from the write-settings screen. With the grant, the stored request moves on to the
	 * storage permission step; without it, the pending pair is dropped. Other request codes only
	 * reach the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermission != -1 && pendingTrackIndex != -1) {
					requestSetSoundPermission(pendingPermission,
							pendingTrackIndex);
				}
			} else {
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Final step of the set-as-sound chain. It checks storage, the item and the device, then hands
	 * the item, the playlist folder and the sound type to SetRingtoneService, whose outcome is
	 * broadcast to SetRingtoneReceiver. Each failed check shows a toast and returns.
	 */
	private void setAsSound(int positionToSet, int type) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			String errorMessage = null;
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(positionToSet)) {
					ai = playlist.getItem(positionToSet);
				}
				if (ai != null) {
					// Live streams are refused for all three sound types.
					if (ai.type.isLiveStream()) {
						errorMessage = getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
								.show();
						return;
					}
					TelephonyManager tm = (TelephonyManager) 
									getSystemService(Context.TELEPHONY_SERVICE);

					// A missing TelephonyManager counts as a phone. Only a device reporting
					// PHONE_TYPE_NONE is refused, and only for the ringtone type; notification and
					// alarm sounds still proceed.
					boolean onCellularData = tm == null
							|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!onCellularData) {
						if (RingtoneManager.TYPE_RINGTONE == type) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					setRingtoneIntent
							.putExtra(
									"com.lanrera.juz.free.SetRingtoneService.AUDIO_ITEM",
									ai);
					setRingtoneIntent
							.putExtra(
									"com.lanrera.juz.free.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);

					setRingtoneIntent
							.putExtra(
									"com.lanrera.juz.free.SetRingtoneService.RINGTONE_TYPE",
									type);

					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, then obtains a
	 * playlist. If the manager holds none, an expandable list is requested from the manager, with
	 * the answer arriving through PlaylistManagerReceiver, and a fixed list is built directly from
	 * the resource arrays. If the manager holds one, only the menu flags and the spinner are
	 * restored here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captured before super.onCreate. A null bundle marks a fresh start, which later lets the
		// first connection start track 0.
		boolean clean = (savedInstanceState == null);
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast32244_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityThemes.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACK_YEAR);
			trackShoutcast = savedInstanceState
					.getString(KEY_TRACK_SHOUTCAST);
			trackDescription = savedInstanceState
					.getString(KEY_TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(KEY_TRACK_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState
					.getBoolean(KEY_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		pendingRefresh = clean;
		// hasPlaylist tells whether the manager already holds a list; in that case nothing is
		// loaded or built here.
		if (!Podcast32244_PlaylistManager.hasPlaylist(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast32244_track_types,
					R.array.Podcast32244_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age drops to 0 while the info dialog is being restored.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				}
				// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
				// triggers an expansion.
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// Same id and settings as in expandPlaylist, so both ways of building produce
				// lists of the same shape.
				builder.id = "Podcast32244/podcast_playlist_803553_633959_32244";
				builder = builder.addTracks(this,
						R.array.Podcast32244_track_files,
						R.array.Podcast32244_track_titles,
						R.array.Podcast32244_track_descriptions,
						R.array.Podcast32244_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.episodeClassName = "com.lanrera.juz.free.Podcast32244_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the bundle values stay.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast32244_track_types,
						R.array.Podcast32244_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running in the manager resumes the spinner; startRefreshAnimation
			// defers it until the menu exists.
			if (Podcast32244_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust media volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * The track-info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 * Both its OK and cancel paths clear showingTrackInfo so it is not restored. Cancelling the
	 * progress dialog stops the fetch and removes the dialog, so a fresh one is built next time.
	 */
	@SuppressWarnings("ResourceType")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Only a running fetch is cancelled and removed; with none, the
								// dialog just closes.
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Removes the share and refresh entries when they are not used and keeps the refresh item for
	 * the spinner; a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any info fetch and drops the player reference; unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Handles the toolbar menu. When performed ends up false the item goes to the superclass, and
	 * a false answer from it is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean performed = true;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		String message = null;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			boolean opened = false;
			if (playlist != null && audioService != null) {
				// Opening the current track needs the player to hold this list and the list to
				// have a current index. The episode screen receives the list through
				// Podcast32244_PlaylistManager, which is set just before the launch.
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int positionToSet = playlist.getCurrentIndex();
				if (playingThis && positionToSet != -1) {
					intent = new Intent(this, Podcast32244_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", positionToSet);
					Podcast32244_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					opened = true;
				}
			}
			if (!opened) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.refresh:
			// Expand playlist
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null) {
				// message is still null here, so the menu path changes the mode without a toast.
				setRepeatMode(repeatMode, message);
			} else {
				performed = false;
			}
			break;
		case R.id.repeat_mode_off:
			repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(repeatMode, message);
			} else {
				performed = false;
			}
			break;
		case R.id.repeat_mode_single:
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			if (playlist != null) {
				setRepeatMode(repeatMode, message);
			} else {
				performed = false;
			}
			break;
		// With a current track in the player, the text is its now-playing text, unless that equals
		// the no_track string, followed by the item URI. Otherwise the list's current item is
		// described, and an empty result falls back to the app name.
		case R.id.share:
			String track = "";

			if (audioService != null
					&& audioService.hasCurrentTrack()) {
				String albumTitle = audioService
						.getNowPlayingText();
				if (albumTitle != null && albumTitle.length() > 0) {
					if (!albumTitle.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, albumTitle);
					}
				}

				AudioItem playingItem = audioService
						.getCurrentItem();
				if (playingItem != null) {
					if (track.length() > 0) {
						track += " ";
					}
					track += playingItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						track = describeTrack(currentItem);
					}
				}
			}
			if (track.length() == 0) {
				track = getString(R.string.listening_to,
						ActivityThemes.getAppName(this, themeColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, track);
			startActivity(intent);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			// setShuffleMode returns false without a playlist, which sends the item on to the
			// superclass.
			performed = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			performed = setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			performed = false;
			break;
		}

		if (!performed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The list position is stored each time the screen leaves the foreground, so refreshList can
	 * return to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills the track-info dialog each time it is shown, hiding the heading, divider and text of
	 * every empty field. For the progress dialog it starts the info fetch that fits the item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title falls back to track_has_no_title, while every other empty field
				// is hidden instead.
				textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
						: getString(R.string.track_has_no_title));
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View divider = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so that the saved offset is applied after the new text has been
						// laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView
										.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem ai = pendingItem;
			if (ai != null) {
				// Live streams are queried by DownloadHandler unless their URL is the last one
				// that failed; that URL gets empty info at once.
				if (ai.type.isLiveStream()) {
					if (isNewBadUrl(ai.uri)) {
						pendingItem = ai;
						final ShoutcastInfoCallback callback = new ShoutcastInfoCallback() {
							@Override
							public void infoReceived(AudioItem item,
									ShoutcastInfo info) {
								showTrackInfo(ai, info);
							}

							// A stream that could not be read, or gave no info, is not
							// queried again.
							@Override
							public void onSourceError(String url, int code) {
								if (code == -3 || code == -1) {
									lastBadUrl = url;
								}
							}
						};
						DownloadHandler streamTask = new DownloadHandler(callback);
						infoTask = streamTask;
						streamTask.execute(ai.uri);
					} else {
						showTrackInfo(ai, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = ai;
					final ShoutcastInfoCallback callback = new ShoutcastInfoCallback() {
						@Override
						public void infoReceived(AudioItem item,
								ShoutcastInfo info) {
							showTrackInfo(ai, info);
						}
					};
					// Bundled assets are opened as an AssetFileDescriptor, with the playlist
					// folder prepended when set: folder audio and URI a.mp3 give audio/a.mp3.
					// Other items go to CacheInfoTask by URI.
					if (ai.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String uri = ai.uri;
							final String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(ai,
												ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					} else {
						CacheInfoTask cacheTask = new CacheInfoTask(callback);
						infoTask = cacheTask;
						cacheTask.execute(ai.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	/**
	 * goto_current_track is visible only while the player holds this list and the list has a
	 * current index, the same test its handler uses.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playingPlaylist && index != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Last step of the storage request. On a grant, the stored track is set as the sound type that
	 * matches the request code; in every case the pending pair is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_SET_NOTIFICATION_TONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The receivers are unregistered while the screen is stopped, so an expandable list re-checks
	 * the manager's status on return. EXPANDED triggers a new expansion, and SAVED reloads the
	 * saved file if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart(this);

			PlaylistStatus status = Podcast32244_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is written only while the info dialog is showing; otherwise the
	 * bundle lacks it and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState
				.putBoolean(KEY_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		savedInstanceState.putBoolean(KEY_NEED_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
		// pendingItem is written only while a fetch is pending; its presence tells onCreate that
		// the progress dialog was up.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO,
					pendingItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadUrl);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState
						.putInt(KEY_TRACK_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_TITLE, trackTitle);
		savedInstanceState.putString(KEY_TRACK_ALBUM, trackAlbum);
		savedInstanceState.putString(KEY_TRACK_ARTIST, trackArtist);
		savedInstanceState.putString(KEY_TRACK_YEAR, trackYear);
		savedInstanceState.putString(KEY_TRACK_SHOUTCAST, trackShoutcast);
		savedInstanceState.putString(KEY_TRACK_DESCRIPTION, trackDescription);
	}

	/**
	 * Binds the player and cache services and registers the four receivers. Each step is guarded,
	 * so repeated starts do not double them, and onStop reverses all of them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		bindPlayer();

		if (!cacheBound && !cacheStarting) {
			cacheStarting = true;
			// The bound service is delivered to cacheConnection, which switches it to this
			// activity's cache file and starts a sync pass.
			bindService(
					new Intent("com.lanrera.juz.free.AudioCache.action.START", null,
							this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// Player broadcasts drive the seek bar, the status line and the row states.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.juz.free.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrera.juz.free.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.juz.free.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanrera.juz.free.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Manager broadcasts deliver loaded or expanded lists and their errors.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrera.juz.free.Podcast32244.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * An expandable list that has not been saved yet is written first. Unbinding checks the Bound
	 * and Starting flags, so a bind still in progress is undone too. The adapter drops its cache
	 * manager before the cache service is unbound.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Podcast32244_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (audioBound || audioStarting) {
			unbindService(audioConnection);
			audioBound = false;
			audioStarting = false;
		}

		// Clearing the adapter's cache manager first stops rows from querying a service that is
		// about to be unbound.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter) adapter).setCacheManager(null);
		}

		if (cacheBound || cacheStarting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// A value of -1 keeps the previous toolbarColor.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each run toggles the elapsed-time label between visible and invisible; titleVisible holds
	 * the state the next run applies.
	 */
	private final Blinker blinkController = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						if (titleVisible) {
							timeCurrentView.setVisibility(View.VISIBLE);
						} else {
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						titleVisible = !titleVisible;
					}
				}
			});

	/**
	 * When the cache service connects, it is pointed at this activity's cache file, enabled on the
	 * player if the player holds this list, and given to the adapter; then a new sync pass starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;
			audioCacheService.switchCache(CACHE_FILE);

			if (audioService != null && playlist != null) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingThis) {
					audioService.setCacheEnabled(true);
				}
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter)
						.setCacheManager(audioCacheService);
			}
			if (syncTask != null) {
				syncTask.cancel(true);
			}
			syncTask = new CacheSyncTask();
			if (syncTask != null) {
				syncTask.execute();
			}
		}

		// Called when the connection is lost; the adapter stops using the cache until the service
		// connects again.
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheItems = null;
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setCacheManager(null);
			}
		}
	};

	/**
	 * Reconciles the list with the player. If the player holds a non-empty copy of the same list,
	 * that instance replaces the field so both share state; if it holds no tracks, it receives
	 * this list; a different list is left alone. A sync pass follows, and on a fresh start track 0
	 * may begin.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means that index and state changes made
						// by the player show up in this list directly.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter)
									.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A player with no list, or an empty one, receives this list so its controls
					// act on it at once.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				if (syncTask != null) {
					syncTask.cancel(true);
				}
				syncTask = new CacheSyncTask();
				if (syncTask != null) {
					syncTask.execute();
				}
				// On a fresh start the first track is played once the player is bound, if it is
				// stopped, or paused on another playlist.
				if (pendingRefresh) {
					// Track 0 plays only when the player is stopped, or paused on another list; a
					// player busy with or paused on this list is left alone.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			audioBound = false;
		}
	};

	/**
	 * Asks the manager to load the saved list if it is no older than maxAgeMillis; the answer
	 * arrives as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.LOAD", null,
				this, Podcast32244_PlaylistManager.class);
		intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME",
				Podcast32244.PLAYLIST_FILE);
		intent.putExtra(
				"com.lanrera.juz.free.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Completion path for every info fetch, including calls from task callbacks. The task state is
	 * reset at once, while the dialog work is posted to handler, which belongs to the thread that
	 * created the activity.
	 */
	private void showTrackInfo(final AudioItem ai, final ShoutcastInfo info) {

		// Always reset infoTask and pendingItem here since the async info task
		// calls this method
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Shoutcast info adds the current song under the title and a block with
					// status, listener counts and bitrate. An info.status of 0 gives the offline
					// label, and any other value gives the online one.
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System
								.getProperty("line.separator");
						String text = info.getSongTitle();
						if (text.length() > 0) {
							trackTitle = ai.title + separator + separator + text;
						} else {
							trackTitle = ai.title;
						}
						trackShoutcast = "";
						int resId = R.string.metadata_status_offline;
						if (info.status != 0) {
							resId = R.string.metadata_status_online;
						}
						trackShoutcast += getString(resId) + separator;
						trackShoutcast += getString(
								R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners)
								+ separator;
						trackShoutcast += getString(
								R.string.metadata_peak_listeners, info.peakListeners)
								+ separator;
						trackShoutcast += getString(
								R.string.metadata_max_listeners, info.maxListeners)
								+ separator;
						trackShoutcast += getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackTitle = ai.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = ai.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(ai.uri);
				}
			});
		}
	}

	/**
	 * The playlist, which the player shares, gets the mode; false when there is none.
	 */
	private boolean setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist == null) {
			return false;
		}
		playlist.shuffleMode = shuffleMode;
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Applies the mode to the player and to the list, stores its name in preferences, and shows
	 * message in the reused toast when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.lanrera.juz.free.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null) {
				if (message.length() > 0) {
					if (toast == null) {
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					if (toast != null) {
						toast.setText(message);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * the dialog with back goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True for a non-null URL that differs from lastBadUrl; while lastBadUrl is null, any non-null
	 * URL counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		boolean result = false;
		if (url != null && !url.equals(lastBadUrl)) {
			result = true;
		}
		return result;
	}

	/**
	 * A downloaded entry counts only if the service's file path for it exists on disk. A null or
	 * empty URI, or an unbound service, gives false.
	 */
	private boolean isCachedFileAvailable(String uriString) {
		return audioCacheService != null && uriString != null
				&& uriString.length() > 0
				&& new File(audioCacheService.getFilePath(uriString)).exists();
	}

	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Before the player receives a newly loaded list, copies the player's position onto it.
	 * Callers have already set the playlist field to loaded. If the player's list differs from it
	 * but is the same playlist, the player's current item is found in loaded and made current.
	 * Then the player's state is copied and the player takes loaded. A player holding an unrelated
	 * list is left unchanged.
	 */
	private void setPlaylistFromService(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					int positionToSet = servicePlaylist.getCurrentIndex();
					// The player's own index is used only when it points at the item the player is
					// actually on. Otherwise the item is searched for in loaded with indexOf, then
					// by URI, and a miss leaves the index unchanged.
					if (positionToSet == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(positionToSet),
									audioService.getCurrentItem())) {
						AudioItem ci = audioService.getCurrentItem();
						if (ci != null) {
							positionToSet = loaded.indexOf(ci);
							if (positionToSet == -1) {
								positionToSet = loaded
										.indexOfUri(ci.uri);
							}
						} else {
							positionToSet = -1;
						}
					}
					if (loaded.isValidIndex(positionToSet)) {
						loaded.setCurrentIndex(positionToSet);
					}
				}
				loaded.state = audioService.getState();
			}

			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	/**
	 * Settings.System.canWrite exists from API level M; earlier versions have no runtime check, so
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Makes trackIndex current, gives the player this list and sends a PLAY intent. SEEK_TO is
	 * added from the cache's stored progress when it is 0 or more, so episodes resume where they
	 * stopped. Nothing is sent while the player reference is null; if the connection is down, a
	 * bind is started.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView
				.getAdapter();
		if (adapter != null) {
			// The item comes from the adapter, which shows the same list; a null result stops here
			// without sending anything.
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent playintent = new Intent(audioService.getPlayAction(), null,
						Podcast32244.this, audioService.getClass());
				playintent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX",
						trackIndex);
				if (audioCacheService != null) {
					int seekTo = audioCacheService.getProgress(item.uri);
					if (seekTo >= 0) {
						playintent.putExtra(
								"com.lanrera.juz.free.extra.SEEK_TO", seekTo);
					}
				}
				startService(playintent);

				trackTitleView = null;

				if (!audioBound) {
					audioStarting = true;
					bindService(playintent, audioConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Returns "podcast_event": TAG "Podcast" lowercased, plus "_event".
	 */
	private static String analyticsEventName() {
		return TAG.toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with a list that has this screen's id and modes but no tracks added, then
	 * asks the manager to fill it from the four resource arrays and save it to PLAYLIST_FILE. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast32244_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast32244/podcast_playlist_803553_633959_32244";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.lanrera.juz.free.Podcast32244_Episode";
		Podcast32244_PlaylistManager
				.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.lanrera.juz.free.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast32244_track_files);
		intent.putExtra(
				"com.lanrera.juz.free.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast32244_track_titles);
		intent.putExtra(
				"com.lanrera.juz.free.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast32244_track_descriptions);
		intent.putExtra(
				"com.lanrera.juz.free.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast32244_track_types);
		intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME",
				Podcast32244.PLAYLIST_FILE);
		intent.putExtra(
				"com.lanrera.juz.free.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the adapter, creating the adapter on first use, and scrolls
	 * to the saved first row. On a fresh start it may also begin track 0, like audioConnection;
	 * whichever first sees both a list and a player does so.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, audioCacheService,
							R.layout.podcast_list_row_podcast32244));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);

				if (audioCacheService != null) {
					((PlaylistAdapter) adapter)
							.setCacheManager(audioCacheService);
				}
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex = prefs
					.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		Playlist p = playlist;
		if (pendingRefresh && p != null && audioService != null) {
			boolean identical = p.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !identical)) {
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Shuffle comes from the list when there is one, otherwise from the player, otherwise
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
	 * row is fully visible, together with the list's state name and current index.
	 */
	private void saveListPosition() {
		int currentPosition = 0;
		if (layoutManager != null) {
			currentPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor editor = p.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX,
							currentPosition);
					if (playlist != null) {
						editor.putString(PREF_PLAYLIST_STATE,
								playlist.state.name());
						editor.putInt(PREF_PLAYLIST_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the player holds the same playlist, whether or not it is actually playing; false
	 * when there is no player or no list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean same = playlist.isSamePlaylist(servicePlaylist);
			isPlaying = same;
		}
		return isPlaying;
	}

	/**
	 * Swaps the refresh item for a progress view when the menu exists. Otherwise refreshAnimating
	 * is set, so onCreateOptionsMenu starts the spinner later; with the item present,
	 * refreshAnimating becomes false.
	 */
	private void startRefreshAnimation() {
		boolean createBool = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			createBool = false;
		}
		refreshAnimating = createBool;
	}

	/**
	 * Restores the refresh icon and clears any deferred spinner request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	/**
	 * The list to save is handed over through Podcast32244_PlaylistManager.setCurrentPlaylist;
	 * only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lanrera.juz.free.Podcast32244.PlaylistManager.action.SAVE", null,
				this, Podcast32244_PlaylistManager.class);
		intent.putExtra("com.lanrera.juz.free.PlaylistManager.extra.FILENAME",
				Podcast32244.PLAYLIST_FILE);
		Podcast32244_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the player service once. audioStarting blocks repeat binds until audioConnection sets
	 * audioBound, and onStop clears both flags.
	 */
	private void bindPlayer() {
		if (!audioBound) {
			if (!audioStarting) {
				audioStarting = true;
				Intent audioIntent = new Intent("com.lanrera.juz.free.audio.action.START", null,
						this, AudioService.class);
				audioIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE",
						2);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Handles the transport buttons and mode indicators. Play, pause and stop go to the player
	 * when one is bound. Prev and next go to the player only when it holds this list; otherwise
	 * they just move this list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {

			int id = v.getId();
			Intent intent;
			String message;
			switch (id) {
			case R.id.play:
				/*
				 * play current track
				 */
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// The player receives this list before the PLAY intent, so TRACK_INDEX refers
					// to it.
					intent = new Intent(audioService.getPlayAction(), null,
							Podcast32244.this,
							audioService.getClass());
					intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE",
							2);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							Podcast32244.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							Podcast32244.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				/*
				 * prev track
				 */
				if (isPlayingThisPlaylist()) {
					// isPlayingThisPlaylist is true only with a non-null audioService, so the
					// reference is set here.
					intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				/*
				 * next track
				 */
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							Podcast32244.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist
								.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				boolean repeating = false;
				message = null;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a list on
				// ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					repeating = true;
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					repeating = true;
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					repeating = true;
					break;
				default:
					break;
				}
				if (repeating) {
					setRepeatMode(repeatMode, message);
				}
				break;
			}
		}
	}

	/**
	 * Negative positions are ignored. The episode screen receives the list through
	 * Podcast32244_PlaylistManager and the row position as TRACK_INDEX, and the launch is handed
	 * to AdLoader.showInterstitial as an IntentLaunchAction.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast32244_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		Podcast32244_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new IntentLaunchAction(
				this, intent));
	}
}
