/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart binds two services and onStop unbinds them: an
 * audio service for playback, and a cache service for saved progress, download status and cached
 * files. Three broadcast receivers are registered in onStart and removed in onStop; they feed
 * playback, position, track, download and cache events into the shared UI fields. loadTrack fills
 * the screen for one track index, and syncSeekBar, setStatusState, refreshMenuItems and
 * updateControls keep the seek bar, status line, menus and play/pause buttons in step with both
 * services.
 */
package com.lanrera.juz.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast32246_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance of this screen reads the same value. When false,
	 * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu drops
	 * its two download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * One helper shared by all instances. isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static final AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means the theme id has not been looked up yet. onCreate resolves it only while it is
	 * still -1, and loadTrack reads it to build a theme name.
	 */
	int themeId = -1;
	/**
	 * Stays null until onStart or onNewIntent takes it from Podcast32246_PlaylistManager, or until
	 * the audio connection adopts the service's list. When the service already holds an equal
	 * list, this field is switched to the service's own instance, so the current index and state
	 * are shared rather than copied.
	 */
	private Playlist playlist = null;
	/**
	 * -1 means no track is shown. Only loadTrack changes it, and only after the playlist has an
	 * item at the new index. onSaveInstanceState stores it under "Track" so onStart can reload the
	 * same episode.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * onStart replaces this with the user's preference each time the screen starts. STREAM streams
	 * an uncached item right away; any other mode downloads it first and plays it when the
	 * download finishes.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * These stay null until onCreateOptionsMenu has inflated the menu, and every method that
	 * changes their visibility skips them while they are null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * These views are looked up lazily with findViewById and then kept. onStop clears statusText
	 * and seekBar, so the next lookup fetches them again.
	 */
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsLayout = null;

	// Audio playback
	private AudioService audioService;
	/**
	 * audioBound becomes true only once onServiceConnected has a live service. audioBindRequested
	 * is set as soon as bindService is called, so onStart does not bind a second time while the
	 * connection is pending. onStop unbinds if either flag is set, then clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioServiceReceiver audioReceiver;

	// Downloader
	private FileDownloaderReceiver downloaderReceiver;

	// Cache service
	private AudioCacheService audioCache;
	/**
	 * Same pairing as the audio flags, for the cache service. onStop uses them to decide whether
	 * unbindService must be called.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Created when the activity object is constructed, so it posts to that thread's looper. The
	 * DELETED broadcast branch uses it to restore the status line after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replaced by applyToolbarColor, either with the toolbar theme's tint or with a text color
	 * from the toolbar swatch. That method applies it to the play and pause icons and to the time,
	 * status, track and date texts.
	 */
	private int tintColor = 0xdfffffff;
	private int toolbarColor;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Flips on each blink tick, so the current-time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * The runnable does nothing until setCurrentTime has found currentTimeText. startBlink runs it
	 * when the track is paused; stopBlink halts it and forces the text visible again, so the time
	 * never stays hidden.
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * When the audio service connects, decides whether it should play this screen's playlist, and
	 * brings the seek bar, menus and blink state up to date.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The service is reached through the binder's stored reference. If that reference
			// yields null, the connection is ignored and audioBound stays false.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			audioBound = true;

			// Called before any playlist is swapped, so the seek bar shows the service's live
			// position right away when the service is already on this track.
			syncSeekBar();

			// With a local list there are three cases. If the service holds no list or an empty
			// one, ours is loaded. If it holds an equal list, we adopt its instance. If it holds
			// another list that is not preparing, playing or paused, ours replaces it. If another
			// list is active, it is left alone.
			if (playlist != null)
			{
				// We have a local list; make sure service is using it.
				final Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					// Service is not using any playlist; make sure to load
					// ours.
					audioService.setPlaylist(playlist);
					// Each time this activity hands its list to the service it also sets this
					// player type. The same value goes out as the PLAYER_TYPE extra and is what
					// STATE_CHANGED broadcasts are matched against.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					// Service is using our list; share its instance
					playlist = serviceList;
				}
				else if ((serviceList.state != AudioService.PlaybackState.Preparing)
						&& (serviceList.state != AudioService.PlaybackState.Playing)
						&& (serviceList.state != AudioService.PlaybackState.Paused))
				{
					// Service has some other playlist loaded, but nothing
					// playing; replace with ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto and download items depend on which list the service now holds, so the
				// options menu is rebuilt.
				supportInvalidateOptionsMenu();

				// Blinking resumes only when three things hold: the playlist's current index is
				// this screen's track, the service is paused, and its current item is the same as
				// the playlist's. Coming back to a paused episode therefore shows the blinking
				// time.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
				{
					// We're loading our own track
					final AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						// We're paused on this track; blink the time display
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							if (audioItem.isSameAs(audioService.getCurrentItem()))
								startBlink();
						}
					}
				}
			}
			else
			{
				// No local playlist; try loading service playlist.
				final Playlist serviceList = audioService.getPlaylist();
				// With no local list, the service's list is adopted only if it is non-empty and
				// its player type is 2. It must also belong to this activity: the stored class
				// name must equal this class's name, or this class's name must contain the stored
				// suffix. The service's current index is then loaded.
				if ((serviceList != null) && (serviceList.size() > 0))
				{
					if (audioService.getPlayerType() == 2)
					{
						// Check that the service playlist belongs to this activity
						final String activityName = Podcast32246_Episode.this.getClass().getName();
						if (activityName.equals(serviceList.activityClassName) || activityName.contains(serviceList.activityClassSuffix))
						{
							// Good enough; show this podcast
							playlist = serviceList;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0)
		{
			// The service went away unexpectedly. Clearing the reference makes every later null
			// check treat playback as unavailable until a new bind succeeds.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * When the cache service connects, points it at this podcast's cache file and then shows the
	 * cached status and saved progress for the current track.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (audioCache == null)
				return;

			// The same file name is used by onStop to save the cache and by the LOADED broadcast
			// filter, so all three must stay identical.
			audioCache.switchCache("Podcast32246_cache.dat");

			// Let's see if we're dealing with any cached items
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// Update status for this item
					updateCacheStatus(audioItem.uri);

					// If audio service is not using us, check for saved progress
					boolean isCurrentItem = false;
					// Saved progress is not applied when the service is on this exact track of an
					// equal playlist. In that case the seek bar follows the live position through
					// syncSeekBar, and a stale saved value would overwrite it.
					if (audioService != null)
					{
						// Don't use saved progress on top of whatever is
						// playing
						final Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							if (audioService.currentTrackIndex == trackIndex)
								isCurrentItem = true;
						}
					}

					if (!isCurrentItem)
					{
						// We're not streaming audio from here; restore any saved progress
						restoreCachedProgress(audioItem.uri);
					}
				}

				// Runs only when a playlist exists, because the download, cancel and delete items
				// all depend on the current item.
				refreshMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0)
		{
			cacheBound = false;
			audioCache = null;
		}
	};

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);

		// onCreate reads this key back after the process is recreated. onStart then loads that
		// index.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32246_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent reachability check is handed to the shared helper, with this activity and the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		// finish() is called before the default back handling, so the activity closes on back even
		// if the superclass handles back some other way.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Use the activity title
		setToolbarTitle(R.string.Podcast32246_activity_title);

		// Inflate the player controls layout
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the controls layout into the stub's place. If inflation yields no view, the
		// stub is hidden so no empty area is left.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared in the inflated layout instead of assigning a new one.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Hook up click listeners for player buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(playButton);
		}

		// Hook up click listeners for player buttons
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
		{
			this.registerForContextMenu(buttonsLayout);
		}

		// Resolved once per instance. The -1 check keeps a value that is already set.
		if (themeId == -1)
			themeId = ActivityThemes.getThemeId(this, "com.lanrera.juz.free.Podcast32246");

		// The restored index is kept in the field even when no playlist is available here. onStart
		// calls loadTrack with it once the playlist is fetched.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
					loadTrack(trackIndex);
			}
		}

		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					final int pos = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast32246_PlaylistManager.getCurrentPlaylist();
					loadTrack(pos);
				}
			}
		}

		// Load ads
		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentLayout);

		// Make volume keys adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to take the tint from the toolbar theme rather than from a
		// given color.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 is the sentinel meaning "use the theme tint". Since -1 is also opaque white as an ARGB
	 * int, passing white selects the theme tint instead. If the theme has no toolbar_theme
	 * attribute (resolves to 0), the previous tintColor is kept and reapplied.
	 */
	private void applyToolbarColor(final int color)
	{
		if (color == -1)
		{
			// Use the tint color from the toolbar theme
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				tintColor = ThemeUtils.getColor(ThemeUtils.obtainStyledAttributes(this, toolbarTheme));
			}
		}
		else
			tintColor = color;

		// Each view is looked up fresh and skipped when absent, so this works before and after the
		// controls stub is inflated.
		final ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null)
			playButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null)
			pauseButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(tintColor);
		final TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(tintColor);
		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(tintColor);
		final TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(tintColor);
		final TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(tintColor);
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
	{
		// A background of -1 leaves the header and controls uncolored, but the text color is still
		// applied. applyToolbarColor maps a text color of -1 back to the theme tint.
		if (backgroundColor != -1)
		{
			// Color header area
			toolbarColor = backgroundColor;
			final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
			final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	private void setTotalTime(final String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}

	private void setCurrentTime(final String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	/**
	 * Callers test this method's result and then use the seekBar field directly. A non-null return
	 * guarantees the field is set.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts at the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void updateCacheStatus(final String fromUri)
	{
		if (audioCache != null)
		{
			final CacheItem.CacheStatus status = audioCache.getStatus(fromUri);
			setStatusState(status);
		}
	}

	/**
	 * Several branches of onCreateContextMenu can add the same id, for example pause (16) and stop
	 * (17). Checking first prevents duplicate entries.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, final int title)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, title);
	}

	/**
	 * Only a positive saved position is applied. A saved 0, or no cache service, leaves the seek
	 * bar as it was.
	 */
	private void restoreCachedProgress(final String fromUri)
	{
		if (audioCache != null)
		{
			// Set seek bar progress from audio cache
			final int pos = audioCache.getProgress(fromUri);
			if (pos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
			}
		}
	}

	/**
	 * The cache's status wins over the given fallback unless it is NONE. For example, a cached
	 * file reported as DOWNLOADED with fallback PLAYING shows DOWNLOADED. With no cache service
	 * the lookup counts as NONE, so PLAYING is shown.
	 */
	private CacheItem.CacheStatus resolveCacheState(final String fromUri,
	                                                final CacheItem.CacheStatus state)
	{
		final CacheItem.CacheStatus cacheState;
		if (audioCache != null)
			cacheState = audioCache.getStatus(fromUri);
		else
			cacheState = CacheItem.CacheStatus.NONE;
		// Prefer the cache's own status when it has one
		return (cacheState != CacheItem.CacheStatus.NONE) ? cacheState : state;
	}

	/**
	 * Returns a relative span for a pubDate that DateParser can read, rounded to minutes and with
	 * abbreviated month and relative words (for instance a date two hours old becomes an
	 * abbreviated "2 hours ago" form). It returns the raw pubDate when parsing fails, and dateText
	 * unchanged when pubDate is null or empty.
	 */
	private String updateDateTimeStringFromPubDate(String dateText, String pubDate)
	{
		if ((pubDate != null) && (pubDate.length() > 0))
		{
			final Date convertedDate = DateParser.parse(pubDate);
			final Date currentDate = new Date();
			if (convertedDate != null)
			{
				final CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
						convertedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				dateText = relativeTime.toString();
			}
			else
				dateText = pubDate;
		}
		return dateText;
	}

	/**
	 * Shows either play or pause, never both. The button row's click listener is swapped to match,
	 * so tapping the row while pause is shown pauses, and tapping it while play is shown starts
	 * playback.
	 */
	private void updateControls(final boolean showPauseControl)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);

		if (buttonsLayout != null)
			buttonsLayout.setOnClickListener(showPauseControl ? pauseClickListener :  playClickListener);

		if (playButton != null)
			playButton.setVisibility(showPauseControl ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(showPauseControl ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the service holds an equal playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlaylistActive: the service's current track index must also equal the track
	 * shown here.
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * A null or empty name never matches, even when getCurrentFile also returns "" because no item
	 * is loaded.
	 */
	private boolean isCurrentFile(final String file)
	{
		return (file != null) && (file.length() > 0)
				&& (file.equals(getCurrentFile()));
	}

	/**
	 * Returns the shown item's uri, or "" when there is no playlist or no item at trackIndex.
	 * Receivers compare incoming uris against this.
	 */
	private String getCurrentFile()
	{
		String fromUri = "";
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				fromUri = audioItem.uri;
		}
		return fromUri;
	}

	/**
	 * False when the cache service is unbound. Otherwise true only for the QUEUED and DOWNLOADING
	 * statuses.
	 */
	private boolean isQueuedOrDownloading(final String fromUri)
	{
		boolean isQueuedOrDownloading = false;
		if (audioCache != null)
		{
			final CacheItem.CacheStatus status = audioCache.getStatus(fromUri);
			isQueuedOrDownloading =
					((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
		}
		return isQueuedOrDownloading;
	}

	/**
	 * Refuses while the item is queued, downloading, downloaded or playing. Any other status, such
	 * as NONE, CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(final String fromUri)
	{
		if (audioCache == null)
			return false;
		final CacheItem.CacheStatus status = audioCache.getStatus(fromUri);
		return (status != CacheItem.CacheStatus.QUEUED)
				&& (status != CacheItem.CacheStatus.DOWNLOADING)
				&& (status != CacheItem.CacheStatus.DOWNLOADED)
				&& (status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Fills every part of the screen for one index. The order is: text fields, cached status and
	 * saved progress, duration and seek bar range, menus, and finally the playback state from the
	 * service. An index with no item returns before anything changes, so the previous track stays
	 * shown.
	 */
	private void loadTrack(final int trackIndex)
	{
		if (playlist == null)
			return;

		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;
		this.trackIndex = trackIndex;

		final String itemTitle = audioItem.title;
		final String itemDescription = audioItem.description;
		String itemDateTime = "";
		if (audioItem.pubDate != null)
			itemDateTime = audioItem.pubDate;
		itemDateTime = updateDateTimeStringFromPubDate(itemDateTime, audioItem.pubDate);
		String artistName = "";

		// Update title
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(itemTitle);

		textView = (TextView) findViewById(R.id.track_text);
		if ((this.trackIndex != -1) && (playlist != null))
		{
			// The index is zero-based and the label is one-based. Track index 0 in a 12-item
			// playlist shows "1" of "12".
			final String trackCountText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackCountText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if ((itemDateTime != null) && (itemDateTime.length() > 0))
		{
			if (textView != null)
			{
				textView.setText(itemDateTime);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// Update description
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null)
		{
			if (itemDescription == null)
				textView.setText(getString(R.string.no_description));
			else
				textView.setText(itemDescription);
		}

		// Update artist name
		textView = (TextView) findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		// artistName starts empty and is not reassigned in this method, so this test decides
		// whether the artist heading, line and text are shown or hidden together.
		if (artistName.length() > 0)
		{
			if (textView != null)
				textView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null)
			{
				artistTextView.setText(artistName);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		// Cached status and saved progress are applied first. If the service is playing this
		// track, syncSeekBar below then replaces the saved progress with the live position.
		updateCacheStatus(audioItem.uri);
		restoreCachedProgress(audioItem.uri);

		if (audioItem.duration > 0)
		{
			// Update total time
			final String durationString = TimeFormatter.formatDuration(audioItem.duration);
			setTotalTime(durationString);

			// Update seek bar max
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}

		updateGotoVisibility();

		refreshMenuItems();

		if (audioService != null)
		{
			final boolean isPlaying = audioService.isPlaying();
			updateControls(isPlaying);

			// Mirrors the STATE_CHANGED handling in AudioServiceReceiver. Playing stops the blink
			// and shows the cache status or PLAYING; Paused blinks; Stopped rewinds the display;
			// Preparing shows buffering.
			final AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				syncSeekBar();
				stopBlink();
				setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			}
			else
			{
				if (state == AudioService.PlaybackState.Paused)
				{
					startBlink();
					setStatusState(CacheItem.CacheStatus.PAUSED);
				}
				else
				{
					if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						// If this track is not cached, set buffering status
						if (playlist != null)
						{
							final AudioItem item = playlist.getItem(this.trackIndex);
							if (item != null)
							{
								if (item.isDownloadable())
								{
									// The buffering message is shown only for a downloadable item
									// that is not cached, or when no cache service is bound.
									// Otherwise the status already set above stays.
									if ((audioCache == null) || (!audioCache.isCached(item.uri)))
										// Make sure we're not displaying saved status
										setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}

		final String screenTitle = getActivityTitleForAnalytics();
		final StringBuilder customDimensions = new StringBuilder();
		customDimensions.append("Podcast (").append(
				ActivityThemes.getThemeName(this, themeId)).append(")");
	}

	private void pausePlayback()
	{
		// Pauses only when the service is on this exact track. A pause from a screen showing
		// another episode would otherwise stop unrelated audio.
		if ((audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex))
		{
			if (audioCache != null)
			{
				final String file = getCurrentFile();
				// PAUSED is written into the cache before the service is told to pause, so the
				// saved status is already correct when the service broadcasts its change.
				audioCache.setStatus(file, CacheItem.CacheStatus.PAUSED);
			}

			final Intent newIntent = new Intent("com.lanrera.juz.free.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(newIntent);
		}
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View view)
		{
			// Plays in the mode read from preferences in onStart. The stream context item (14)
			// forces STREAM instead.
			final PlayerType playerType = playbackMode;
			playWithMode(playerType);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View view)
		{
			pausePlayback();
		}
	}

	/**
	 * First hands this playlist to the service, with play-when-ready set. The item then decides
	 * the branch: stream-only or remote items play at once; unsupported or non-downloadable items
	 * do nothing; with no cache a toast is shown; a cached item plays from the cache; STREAM mode
	 * streams; any other mode starts a download that plays when it completes.
	 */
	private void playWithMode(final PlayerType playerType)
	{
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
		}

		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		if (audioItem.isStreamOnly() || audioItem.isRemoteOnly())
		{
			// Items that must be streamed play directly
			final Intent intent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
			// The seek bar position is both sent as the start point and saved as the item's
			// progress. A later visit or restart then resumes from it.
			final int seekPosition = getSeekPosition();
			intent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
			if (audioCache != null)
				audioCache.setProgress(audioItem.uri, seekPosition);
			setStatusState(CacheItem.CacheStatus.PLAYING);
			startAndBind(intent);
			return;
		}

		if (audioItem.isUnsupported() || !audioItem.isDownloadable())
		{
			// Unstreamable
			return;
		}

		if (audioCache == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache,Toast.LENGTH_LONG).show();
			return;
		}

		// Cacheable item; can stream or save for later
		final boolean isInCache = audioCache.isCached(audioItem.uri);
		if (isInCache)
		{
			// We're already in the cache; play from here
			final Intent intent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
			final int seekPosition = getSeekPosition();
			intent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
			audioCache.setProgress(audioItem.uri, seekPosition);
			// Shows STREAMING only when the service's current item is this file and the service
			// reports streaming; otherwise it shows PLAYING.
			setStatusState((audioService != null)
					&& isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startAndBind(intent);
		}
		else if (playerType == PlayerType.STREAM)
		{
			// Stream it
			final Intent intent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
			final int seekPosition = getSeekPosition();
			intent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
			audioCache.setProgress(audioItem.uri, seekPosition);
			// The reverse test of the cached branch: PLAYING only if the service is already on
			// this file and playing from cache, otherwise STREAMING.
			setStatusState((audioService != null)
					&& isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startAndBind(intent);
		}
		else
		{
			// canDownload refuses queued, downloading, downloaded and playing items. A second tap
			// while the download runs therefore does nothing.
			if (!canDownload(audioItem.uri))
				// We're already queued or downloading, just let it finish.
				return;

			// Not in our cache, not streaming; need to download it first.
			final String fromUri = audioItem.uri;
			if ((fromUri != null) && (fromUri.length() > 0))
			{
				if (!StorageUtils.isExternalStorageAvailable())
				{
					Toast.makeText(this,R.string.error_external_storage_not_available,
							Toast.LENGTH_LONG).show();
					return;
				}
				audioCache.setProgress(audioItem.uri, getSeekPosition());
				final boolean autoPlay = true;
				// autoPlay is passed to the cache. The DOWNLOADED branch of
				// AudioCacheServiceReceiver starts playback when the broadcast's AUTOPLAY extra is
				// true.
				if (!audioCache.startDownload(fromUri, false, autoPlay))
					Toast.makeText(this, R.string.error_unable_to_start_download,
							Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * startService keeps the service running apart from this activity's binding. Binding is
	 * requested only when not already bound; when already bound, the seek bar is synced at once
	 * instead of waiting for onServiceConnected.
	 */
	private void startAndBind(final Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncSeekBar();
		}
	}

	/**
	 * Goto is shown when the service holds an equal playlist whose current index is not this
	 * screen's track. For example, it is shown when track 5 plays while track 2 is displayed. The
	 * menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoVisibility()
	{
		if (gotoTrackItem != null)
		{
			final boolean wasVisible = gotoTrackItem.isVisible();
			final boolean isVisible = ((audioService != null) && (trackIndex != -1))
					&& isPlaylistActive()
					&& ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));

			if (wasVisible != isVisible)
			{
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other status shows its own label.
	 */
	private void setStatusState(final CacheItem.CacheStatus state)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			if ((state == CacheItem.CacheStatus.STOPPED) || (state == CacheItem.CacheStatus.READY))
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	private void setStatusMessage(final String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Does nothing until currentTimeText has been looked up. Otherwise it halts the blinker and
	 * forces the time visible, even if the last blink tick hid it.
	 */
	private void stopBlink()
	{
		if (blinkTask != null)
		{
			if (currentTimeText != null)
			{
				blinkTask.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlink()
	{
		if (blinkTask != null)
			blinkTask.start();
	}

	/**
	 * Looks the seek bar up again every time, because onStop clears it. When the service is
	 * prepared and on this track, the live duration and position are shown and, while playing,
	 * seekUpdater is scheduled. Otherwise the saved cache progress, or 0, is shown. The change
	 * listener is reinstalled, and the play/pause buttons are set.
	 */
	private void syncSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean currentMatch = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && currentMatch)
			{
				seekBar.setMax(audioService.getDuration());
				final int pos = audioService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Display total time
				final int duration = audioService.getDuration();
				// A duration of 0 or less shows "0:00" rather than a formatted value.
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

				if (audioService.isPlaying())
				{
					// Keep the seek bar updating while playing
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
			{
				// Not the active track; show saved progress
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
				if ((audioCache != null) && (audioItem != null))
				{
					final int progress = audioCache.getProgress(audioItem.uri);
					if (progress > 0)
					{
						// Set seek bar progress
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress,
				                              final boolean fromUser)
				{
					// Only user drags count. The service seeks only when it is on this track, but
					// the position is always saved for this file, so a later play starts from
					// where the user dropped the thumb.
					if (fromUser && (audioService != null))
					{
						boolean isLoaded =
								(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
						isLoaded = isLoaded && (audioService.currentTrackIndex == trackIndex);

						if (isLoaded)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCache != null)
						{
							final String file = getCurrentFile();
							audioCache.setProgress(file, progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar)
				{
				}
			});

			// The buttons show pause only when the service is playing this exact track.
			final boolean isPlaying =
					audioService.isPlaying() && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& (audioService.currentTrackIndex == trackIndex);
			updateControls(isPlaying);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Recomputes the download, cancel and delete items when the cache service and playlist are
	 * present, and hides all three otherwise. supportInvalidateOptionsMenu is called only when at
	 * least one visibility changed, so repeated broadcasts do not rebuild the menu for nothing.
	 */
	private void refreshMenuItems()
	{
		if ((audioCache != null) && (playlist != null))
		{
			final String file = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean canDownload =
					((audioItem != null) && audioItem.isDownloadable())
							&& !audioCache.isCached(file);
			boolean invalidateNeeded = false;

			if (downloadItem != null)
			{
				final boolean wasVisible = downloadItem.isVisible();
				// The local boolean and the method share a name. this.canDownload(file) calls the
				// method, which also rules out queued, downloading and playing items.
				final boolean isVisible = canDownload && this.canDownload(file);
				if (wasVisible != isVisible)
				{
					downloadItem.setVisible(isVisible);
					invalidateNeeded = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				final boolean wasVisible = cancelDownloadItem.isVisible();
				final boolean isVisible =
						canDownload
								&& ((audioCache != null) && (audioCache.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING));
				if (wasVisible != isVisible)
				{
					cancelDownloadItem.setVisible(isVisible);
					invalidateNeeded = true;
				}
			}

			if (deleteItem != null)
			{
				final boolean wasVisible = deleteItem.isVisible();
				final boolean isVisible = (audioItem != null) && audioItem.isDownloadable() && audioCache.isCached(file);
				if (wasVisible != isVisible)
				{
					deleteItem.setVisible(isVisible);
					invalidateNeeded = true;
				}
			}

			if (invalidateNeeded)
				supportInvalidateOptionsMenu();
		}
		else
		{
			boolean invalidateNeeded = false;

			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateNeeded = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateNeeded = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateNeeded = true;
			}

			if (invalidateNeeded)
				supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playlist is taken from the manager only if none is held yet. An instance already
		// shared with the audio service is kept.
		if (playlist == null)
		{
			playlist = Podcast32246_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast32246_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					final int pos = intent.getIntExtra("TRACK_INDEX", -1);
					if (pos != -1)
						loadTrack(pos);
				}
			}
		}

		// Read on every start, so a change made in the preferences screen takes effect on return.
		playbackMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound)
		{
			// Binding is asynchronous. The request flag stops a second bind while the first is
			// still pending.
			if (!audioBindRequested)
			{
				audioBindRequested = true;

				// Bind to audio service
				final Intent intent = new Intent("com.lanrera.juz.free.audio.action.START",
						null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound)
		{
			if (!cacheBindRequested)
			{
				cacheBindRequested = true;

				// Bind to cache service
				final Intent intent = new Intent("com.lanrera.juz.free.AudioCache.action.START",
						null, getApplicationContext(), AudioCacheService.class);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so registrations stay paired.
		if (audioReceiver == null)
		{
			final IntentFilter audioFilter = new IntentFilter("com.lanrera.juz.free.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.lanrera.juz.free.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, audioFilter);
		}

		if (downloaderReceiver == null)
		{
			final IntentFilter downloaderFilter = new IntentFilter("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (cacheReceiver == null)
		{
			final IntentFilter cacheFilter = new IntentFilter("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, cacheFilter);
		}

		// Binding has usually not completed yet, so audioService may still be null and this call
		// then does nothing. onServiceConnected syncs again when the service arrives.
		syncSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		// The cache is saved directly when the service is bound. Otherwise a SAVE_CACHE command
		// with the same file name is sent, so the service can start and save.
		super.onStop();

		// Save current cache status
		if (audioCache != null)
			audioCache.saveCache("Podcast32246_cache.dat");
		else
		{
			final Intent cmdIntent = new Intent("com.lanrera.juz.free.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			cmdIntent.putExtra("com.lanrera.juz.free.extra.FILENAME", "Podcast32246_cache.dat");
			startService(cmdIntent);
		}

		// Unbinding, clearing the flags and nulling the service references together keep the next
		// onStart free to bind again.
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The status text and seek bar are cleared so the next use looks the views up afresh.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		// Use the new intent; this is the way to pass parameters to an activity
		// that's already been created.

		if (intent != null)
		{
			// setIntent makes getIntent return this intent from now on. The playlist is replaced
			// only when the manager has one, and a missing TRACK_INDEX (-1) keeps the current
			// track.
			setIntent(intent);

			// See if the playlist at least has changed:
			final Playlist list = Podcast32246_PlaylistManager.getCurrentPlaylist();
			if (list != null)
				playlist = list;

			final int pos = intent.getIntExtra("TRACK_INDEX", -1);
			if (pos != -1)
				loadTrack(pos);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		// The four item references are cached here so refreshMenuItems and updateGotoVisibility
		// can toggle them later.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			// Show share button on menu
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Hide share button from menu
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu ids pair up with onContextItemSelected: 11 download and play, 12 download, 13
		// cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCache != null) && (playlist != null))
		{
			boolean canDownload;
			final AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isDownloadable())
			{
				// A cached item offers play, pause and stop, depending on whether this track is
				// active and playing. An uncached downloadable item instead offers download,
				// cancel and stream alongside pause and stop.
				canDownload = !audioCache.isCached(getCurrentFile());
				if (!canDownload)
				{
					if (audioService == null)
					{
						// isCurrentTrackActive is false when the service is null, so the negated
						// test short-circuits before isPlaying is called.
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItemIfAbsent(menu, 15,R.string.audio_context_menu_play);
					}
					else
					{
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItemIfAbsent(menu, 15,R.string.audio_context_menu_play);
						if (isCurrentTrackActive() && audioService.isPlaying())
							addMenuItemIfAbsent(menu, 16,R.string.audio_context_menu_pause);
						if (isCurrentTrackActive()
								&& (audioService.isPlaying() || audioService.isPaused()))
							addMenuItemIfAbsent(menu, 17,R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// Need to offer cache-compatible options
					if (downloadEnabled && canDownload(getCurrentFile()))
					{
						addMenuItemIfAbsent(menu, 11,R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, 12,R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile()))
						addMenuItemIfAbsent(menu, 13,R.string.audio_context_menu_cancel_download);
					final boolean canStream;
					if (audioCache != null)
					{
						final CacheItem.CacheStatus status =
								audioCache.getStatus(getCurrentFile());
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream =
								!((status == CacheItem.CacheStatus.STREAMING)
										|| (status == CacheItem.CacheStatus.DOWNLOADING)
										|| (status == CacheItem.CacheStatus.DOWNLOADED)
										|| (status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.PAUSED));
					}
					else
						canStream = false;
					if (canStream)
						addMenuItemIfAbsent(menu, 14,R.string.audio_context_menu_stream);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, 16,R.string.audio_context_menu_pause);
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, 17,R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Not cacheable
				if (audioService == null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15,R.string.audio_context_menu_play);
				}
				else
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15,R.string.audio_context_menu_play);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, 16,R.string.audio_context_menu_pause);
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, 17,R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar has moved past 0. Delete is offered
			// whenever the file is cached.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
				addMenuItemIfAbsent(menu, 18,R.string.audio_context_menu_rewind);

			if (audioCache.isCached(getCurrentFile()))
				addMenuItemIfAbsent(menu, 19,R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Applies cache service events to this screen. LOADED is matched by cache file name. Every
	 * other action is ignored unless its uri or file equals the track shown here, so events for
	 * other episodes leave the UI alone.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
				if ((filename == null) || !filename.equals("Podcast32246_cache.dat"))
					return;

				// Saved audio cache information has been loaded
				refreshMenuItems();
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Downloading started
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				refreshMenuItems();
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				// Download complete; make sure to hide progress bar that might
				// still be visible.
				if (downloadProgress == null)
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				if (downloadProgress != null)
					downloadProgress.setVisibility(View.GONE);

				refreshMenuItems();

				final boolean autoPlay =
						intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
				if (autoPlay)
				{
					// Play item
					final Intent cmdIntent =
							new Intent("com.lanrera.juz.free.audio.action.PLAY", null,
									getApplicationContext(),
									AudioService.class);

					// Show playing state
					setStatusState(CacheItem.CacheStatus.PLAYING);

					// Tag audio item
					if ((fromUri != null) && (audioCache != null)
							&& (playlist != null))
					{
						// curPosition stays -1 when no audio service is bound. In that case only
						// the status is saved and the stored progress is left alone.
						int curPosition = -1;
						if (audioService != null)
							curPosition = audioService.getPosition();
						if (curPosition != -1)
						{
							audioCache.updateProgress(fromUri, curPosition,
									CacheItem.CacheStatus.PLAYING);
						}
						else
						{
							audioCache.setStatus(fromUri,
									CacheItem.CacheStatus.PLAYING);
						}
					}

					// Plays the track currently shown. That track matched fromUri above.
					cmdIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
					cmdIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
					startAndBind(cmdIntent);
				}
				else
				{
					// Tag audio item
					setStatusState(CacheItem.CacheStatus.DOWNLOADED);
					if ((fromUri != null) && (audioCache != null)
							&& (playlist != null))
					{
						int curPosition = -1;
						if (audioService != null)
							curPosition = audioService.getPosition();
						if (curPosition != -1)
						{
							audioCache.updateProgress(fromUri, curPosition,
									CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							audioCache.setStatus(fromUri,
									CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				// Shows "deleted" briefly. After 4500 ms the status line reverts to playing,
				// paused or the cache's status, and the menus are refreshed.
				setStatusMessage(context.getString(R.string.status_deleted));
				if (handler != null)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Update status message
							if (audioService != null)
							{
								if (audioService.isPlaying())
									setStatusState(CacheItem.CacheStatus.PLAYING);
								else if (audioService.isPaused())
									setStatusState(CacheItem.CacheStatus.PAUSED);
								else if (audioCache != null)
									setStatusState(audioCache.getStatus(getCurrentFile()));
							}
							else if (audioCache != null)
								setStatusState(audioCache.getStatus(getCurrentFile()));
							refreshMenuItems();
						}
					}, 4500);
				}

				Toast.makeText(Podcast32246_Episode.this, context.getString(R.string.downloaded_file_deleted),Toast.LENGTH_LONG).show();
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				setStatusState(CacheItem.CacheStatus.CANCELLED);
				refreshMenuItems();
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				final String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0))
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				else
					setStatusState(CacheItem.CacheStatus.ERROR);
				refreshMenuItems();
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final String file = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
				if ((file == null) || (file.length() <= 0)
						|| !file.equals(getCurrentFile()))
					return;

				final String statusString = intent.getStringExtra("com.lanrera.juz.free.extra.STATUS");
				if (statusString != null)
				{
					// The status string must name a CacheStatus constant; valueOf throws for any
					// other string.
					final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
					setStatusState(status);
					refreshMenuItems();
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts. STATE_CHANGED matches only when all three hold: the player type
	 * is 2, the playlist's current index is this track, and the broadcast item is the playlist's
	 * current item. Position updates are matched by file, track changes follow only an active
	 * playlist, and errors are shown only while bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action))
			{
				// Audio service state changed
				final String stateString = intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
				final int playerType = intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.lanrera.juz.free.extra.CURRENT_ITEM");

				boolean isCurrentMatch = (playerType == 2) && (playlist != null)
						&& (item != null);
				isCurrentMatch = isCurrentMatch && (playlist.getCurrentIndex() == trackIndex);
				isCurrentMatch = isCurrentMatch && item.isSameAs(playlist.getCurrentItem());
				if (isCurrentMatch)
				{
					// The state string must name a PlaybackState constant; valueOf throws for any
					// other string.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					updateControls(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						syncSeekBar();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					}
					else
					{
						if (state == AudioService.PlaybackState.Paused)
						{
							startBlink();
							setStatusState(CacheItem.CacheStatus.PAUSED);
						}
						else
						{
							if (state == AudioService.PlaybackState.Stopped)
							{
								resetSeekBar();
								stopBlink();
								setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
							}
							else if (state == AudioService.PlaybackState.Preparing)
							{
								stopBlink();
								// If this track is not cached, set buffering status
								if (playlist != null)
								{
									final AudioItem trackItem = playlist.getItem(trackIndex);
									if (trackItem != null)
									{
										if (trackItem.isDownloadable())
										{
											if ((audioCache == null) || (!audioCache.isCached(trackItem.uri)))
												// Make sure we're not displaying saved status
												setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}

					// Only a change to Playing can move the playlist's current index away from or
					// onto this track, so the goto item is rechecked then.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
						updateGotoVisibility();
				}
				else
				{
					// The event concerns another item, so this screen shows a stopped,
					// non-blinking player at 0.
					resetSeekBar();
					updateControls(false);
					stopBlink();
				}
			}
			else if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position has changed; update seek bar
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
				// Moves the seek bar and saves the position only when the broadcast's file is this
				// track.
				if (isCurrentFile(fromUri))
				{
					final int seekPosition = intent.getIntExtra("com.lanrera.juz.free.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCache != null)
						audioCache.setProgress(fromUri, seekPosition);
				}
			}
			else if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track has changed; get current item info in case of auto-play
				final int newTrackIndex = intent.getIntExtra("com.lanrera.juz.free.extra.TRACK_INDEX", -1);
				// loadTrack keeps the current track when the new index has no playlist item. Another
				// playlist's index is not followed.
				if (newTrackIndex != trackIndex && isPlaylistActive())
					loadTrack(newTrackIndex);
			}
			else if ("com.lanrera.juz.free.broadcast.ERROR".equals(action))
			{
				if (audioService == null)
					return;

				setStatusState(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Applies file downloader broadcasts about this track's uri: progress text and bar,
	 * cancellation, and errors. Each branch ends with a menu refresh.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Get extra data included in the Intent
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				final long progressBytes = intent.getLongExtra("com.lanrera.juz.free.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.lanrera.juz.free.extra.TOTAL_BYTES", 0);

				// With a known total, shows "x of y" and a bar hidden once progress reaches max.
				// With a total of 0 or less, only the bytes so far are shown and the bar is left
				// as it was.
				if (totalBytes > 0)
				{
					// Update status message
					String status = TimeFormatter.formatProgress(context, progressBytes,
							totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusMessage(status);

					final int progress = TimeFormatter.formatSize(progressBytes);
					final int max = TimeFormatter.formatSize(totalBytes);

					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					if (downloadProgress != null)
					{
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						// The bar disappears when progress reaches max. A completed transfer
						// therefore hides it even before the DOWNLOADED broadcast.
						downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
					}
				}
				else
				{
					// Total size not known; just display bytes downloaded so far
					final String status = TimeFormatter.formatProgress(context, progressBytes,
							context.getString(R.string.downloading_x_bytesize));
					setStatusMessage(status);
				}

				refreshMenuItems();
			}
			else if ("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				setStatusState(CacheItem.CacheStatus.CANCELLED);
				if (downloadProgress == null)
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				if (downloadProgress != null)
					downloadProgress.setVisibility(View.GONE);
				refreshMenuItems();
			}
			else if ("com.lanrera.juz.free.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)
						|| !fromUri.equals(getCurrentFile()))
					return;

				final String messageText = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
				if ((messageText != null) && (messageText.length() > 0))
					setStatusMessage(context.getString(R.string.error_message, messageText));
				else
					setStatusState(CacheItem.CacheStatus.ERROR);
				if (downloadProgress == null)
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				if (downloadProgress != null)
					downloadProgress.setVisibility(View.GONE);
				refreshMenuItems();
			}
		}
	}

	/**
	 * One tick of live seek bar updates. The seek bar moves only while the service is on this
	 * track, and the tick reschedules itself every 1000 ms only while the service is playing.
	 * Pausing, stopping or unbinding ends the loop, and syncSeekBar restarts it.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null)
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						boolean stillPlaying =
								(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
										&& (audioService.currentTrackIndex == trackIndex);
						if (stillPlaying)
						{
							final int pos = audioService.getPosition();
							if (pos > 0)
							{
								seekBar.setProgress(pos);
								setCurrentTime(TimeFormatter.formatTime(pos));
							}
							else
							{
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}

						if (audioService.isPlaying())
							seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Goto needs a known playing index (not -1) in an equal playlist that differs from this
		// track.
		if (gotoTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				final boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				final int playingIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isLoaded
						&& ((playingIndex != -1) && (playingIndex != trackIndex)));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Visibility is recomputed on every menu preparation, which makes it the final word over
		// refreshMenuItems.
		if (downloadEnabled && (audioCache != null) && (playlist != null))
		{
			final String file = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean canDownload = (item != null)
					&& item.isDownloadable()
					&& !audioCache.isCached(file);
			if (downloadItem != null)
				downloadItem.setVisible(canDownload && this.canDownload(file));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(file));

			if (deleteItem != null)
				deleteItem.setVisible((item != null) && item.isDownloadable() && audioCache.isCached(file));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		Intent intent;
		switch (itemId)
		{
			case R.id.share:
				// Starts with the window title. With an item, the message becomes its title plus
				// optional details in parentheses, then a space and the uri. For example, title
				// "T", artist "A", no album and a readable date give "T (A, <date>) <uri>". With a
				// playlist but no item the message is empty.
				String message = getTitle().toString();
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Share title, details and file URL
						message = audioItem.title;
						final String artistName = audioItem.artist;
						final String album = audioItem.album;
						String pubDate = audioItem.pubDate;
						final boolean artistExists = (artistName != null) && (artistName.length() > 0);
						final boolean albumExists = (album != null) && (album.length() > 0);
						final boolean pubDateExists = (pubDate != null) && (pubDate.length() > 0);
						if (artistExists || albumExists || pubDateExists)
						{
							// Append artist, album, and pubDate inside parentheses
							message += " (";
							if (artistExists)
							{
								message += artistName;
								if (albumExists)
									message += ", " + album;
								if (pubDateExists)
								{
									final Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										message +=
												", "
														+ DateUtils.formatDateTime(this,
														date.getTime(), DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (albumExists)
							{
								message += album;
								if (pubDateExists)
								{
									final Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										message +=
												", "
														+ DateUtils.formatDateTime(this,
														date.getTime(), DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (pubDateExists)
							{
								final Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									message +=
											DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							message += ")";
						}

						message += " ";

						message += audioItem.uri;
					}
					else
					{
						message = "";
					}
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, message));
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, so a toast is shown instead.
					final int i = playlist.getCurrentIndex();
					if (i != -1)
					{
						// Load i instead
						loadTrack(i);
					}
					else
					{
						// No track currently playing
						Toast.makeText(this, R.string.no_current_track,Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// No playlist
					Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// A direct call when bound. Otherwise a DOWNLOAD command with AUTOPLAY false lets
				// the service start and handle it.
				if (audioCache != null)
					audioCache.startDownload(getCurrentFile(), false, false);
				else
				{
					intent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(),AudioCacheService.class);
					intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFile());
				return true;
			case R.id.delete:
				if (audioCache != null)
					audioCache.deleteItem(getCurrentFile());
				else
				{
					intent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(),AudioCacheService.class);
					intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive())
				{
					// The service is reset to 0, and the saved progress is cleared for the
					// playlist's current item, the one being played. The seek bar is reset only
					// when that is also the track shown here.
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null))
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCache.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// Sent only when the service holds an equal playlist, whatever track it plays.
			case R.id.stop:
				if (isPlaylistActive())
				{
					final Intent newIntent =
							new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(),
									AudioService.class);
					startService(newIntent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			// Plays in the preferred mode, as the play button does. Item 14 instead forces
			// streaming.
			case 15:
			{
				final PlayerType playerType = playbackMode;
				playWithMode(playerType);
				getActivityTitleForAnalytics();
				return true;
			}
			case 14:
				playWithMode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			case 17:
				if (isPlaylistActive())
				{
					final Intent newIntent =
							new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(),
									AudioService.class);
					startService(newIntent);
				}
				return true;
			// The same as download (12) but with autoplay true, so playback starts when the
			// DOWNLOADED broadcast arrives.
			case 11:
			{
				if (audioCache != null)
					audioCache.startDownload(getCurrentFile(), false, true);
				else
				{
					final Intent intent =
							new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				return true;
			}
			case 12:
				if (audioCache != null)
					audioCache.startDownload(getCurrentFile(), false, false);
				else
				{
					final Intent intent =
							new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFile());
				return true;
			case 19:
				if (audioCache != null)
					audioCache.deleteItem(getCurrentFile());
				else
				{
					final Intent intent =
							new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			// The same rewind steps as the options menu's rewind item.
			case 18:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null))
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCache.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

}
