/*
 * Shows one podcast episode from a shared playlist with play, pause, seek and download controls,
 * and keeps that view in step with a playback service and a download cache service. onStart binds
 * both services and registers three broadcast receivers; onStop saves the cache, unbinds both
 * services and unregisters the receivers, so bindings and receivers exist only between those two
 * calls. User actions go to the services as direct calls when a service is bound, or as
 * start-service intents when it is not. The services answer with broadcasts, and each handler
 * compares the file URI or track index with the episode on screen before updating the status text,
 * seek bar, buttons or menu. trackIndex, playlist and the two service references are the state
 * that almost every method reads.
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
import android.os.Build;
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

public class Podcast32245_Episode extends AndromoActivity
{
	/**
	 * Static, so it is shared by every instance of this activity. It gates the Download, Cancel
	 * Download and Delete options-menu items and the download entries of the context menu.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Starts the shown track using the play mode that onStart reads from preferences. It is
	 * attached to the play button and, while nothing is playing, to the whole buttons container.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playSelectedTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * pausePlayback acts only when the service is on this playlist and this track, so a tap while
	 * another episode plays does nothing.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	/* Receives playback status broadcasts from the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the broadcast action. Every branch first checks that the event concerns
		 * the episode on screen before it touches the views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			/* Update user interface */
			if ("com.lanrera.juz.free.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.lanrera.juz.free.extra.STATE");
				int playerType = intent.getIntExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.lanrera.juz.free.extra.CURRENT_ITEM");
				// A state change from another player type, a different playlist position or a
				// different item puts the controls into their idle look. Because of this a
				// broadcast about another episode never shows the pause button or blinking time on
				// this page.
				if ((playerType != 2) ||
					(playlist == null) ||
					(currentItem == null) ||
					(playlist.getCurrentIndex() != trackIndex) ||
					(!currentItem.isSameAs(playlist.getCurrentItem())))
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				
				// Enum.valueOf throws for a null or unknown name, so the service must send a
				// stateName that matches a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				/* Show play or pause button depending on playing state */
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
				/* Update status text */
				if (state == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					stopBlinking();
					// resolveCacheStatus keeps a cache status such as STREAMING when one is
					// recorded, and falls back to PLAYING only when the cache reports NONE.
					setStatusStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					// While paused, the current-time text blinks until stopBlinking is called on
					// the next Playing, Stopped or Preparing state.
					startBlinking();
					setStatusStatus(CacheItem.CacheStatus.PAUSED);
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					stopBlinking();
					setStatusStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					// Buffering is shown only for downloadable items that are not yet in the
					// cache. Local or cached items keep whatever status was already displayed.
					if (playlist != null) {
						AudioItem playerItem = playlist.getItem(trackIndex);
						if ((playerItem != null) && playerItem.isDownloadable()) {
							if ((audioCacheService == null) || (!audioCacheService.isCached(playerItem.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				state = AudioService.PlaybackState.valueOf(stateName);
				// Once playback starts, the go-to-current-track menu item may need to appear or
				// disappear.
				if (state == AudioService.PlaybackState.Playing)
					updateMenuVisibility();
			}
			else if ("com.lanrera.juz.free.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts name their file, and updates for any other URI are dropped
				// by isCurrentFile.
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
				if (isCurrentFile(fileName))
				{
					/* Update UI seek bar */
					int seekPosition = intent.getIntExtra("com.lanrera.juz.free.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// The progress goes straight into the seek bar, whose maximum comes from
						// the service duration in updateSeekBar or from item.duration times 1000
						// in loadTrack.
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					/* Also write seek position to cache */
					if (audioCacheService != null)
						audioCacheService.setProgress(fileName, seekPosition);
				}
			}
			else if ("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				/* Ignored */
			}
			else if ("com.lanrera.juz.free.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local trackIndex shadows the field, which is why the comparison below reads
				// the field through the outer instance.
				int trackIndex = intent.getIntExtra("com.lanrera.juz.free.extra.TRACK_INDEX", -1);
				/* If track index has changed in this playlist, player has moved to a different track, so load metadata for new track */
				if (trackIndex != Podcast32245_Episode.this.trackIndex && isPlaylistLoaded())
				{
					// The page follows the player to the new track only when the service holds
					// this same playlist. A track change in another playlist leaves the page where
					// it is.
					loadTrack(trackIndex);
				}
			}
			else if ("com.lanrera.juz.free.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the playback service is bound.
				if (audioService != null)
				{
					setStatusStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	/**
	 * Handles progress, cancellation and error broadcasts from the file downloader. Each branch
	 * acts only when the FROM_URI extra equals the URI of the shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			/* Update user interface */
			if ("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					long finishedBytes = intent.getLongExtra("com.lanrera.juz.free.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.lanrera.juz.free.extra.TOTAL_BYTES", 0);
					// TOTAL_BYTES defaults to 0 when the extra is missing. Any total that is not
					// positive takes the branch that formats only the finished byte count.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, finishedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// The bar works on int values, so both byte counts go through the same
						// TimeFormatter.formatSize conversion. The bar hides once the converted
						// progress reaches the converted total.
						int scaledProgress = TimeFormatter.formatSize(finishedBytes);
						int scaledTotal = TimeFormatter.formatSize(totalBytes);
						// The progress bar is looked up on first use. It may be absent from the
						// layout, so each use checks for null.
						if (downloadProgressBar == null)
							downloadProgressBar = ((ProgressBar) (findViewById(R.id.download_progress)));
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(scaledTotal);
							downloadProgressBar.setProgress(scaledProgress);
							if (scaledProgress >= scaledTotal)
								downloadProgressBar.setVisibility(View.GONE);
							else
								downloadProgressBar.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatProgress(context, finishedBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// The menu is refreshed so Cancel Download appears while bytes are arriving.
					refreshMenuItems();
				}
			}
			else if ("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					setStatusStatus(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgressBar == null)
						downloadProgressBar = ((ProgressBar) (findViewById(R.id.download_progress)));
					if (downloadProgressBar != null)
						downloadProgressBar.setVisibility(View.GONE);
					refreshMenuItems();
				}
			}
			else if ("com.lanrera.juz.free.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
					// A message carried by the broadcast is shown inside the error_message string.
					// Without one, the generic ERROR label from the cache status is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusStatus(CacheItem.CacheStatus.ERROR);
					if (downloadProgressBar == null)
						downloadProgressBar = ((ProgressBar) (findViewById(R.id.download_progress)));
					if (downloadProgressBar != null)
						downloadProgressBar.setVisibility(View.GONE);
					refreshMenuItems();
				}
			}
		}
	}
	/**
	 * Handles cache-service events: cache loaded, download started, finished, already cached,
	 * deleted, cancelled, failed, and status changes. Apart from LOADED, every branch checks the
	 * URI extra against the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			/* Update user interface */
			if ("com.lanrera.juz.free.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanrera.juz.free.extra.FILENAME");
				// Only the load of this activity's own cache file matters. It is the same name
				// passed to switchCache and saveCache.
				if ((filename != null) && (filename.equals("Podcast32245_cache.dat")))
				{
					refreshMenuItems();
				}
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					refreshMenuItems();
				}
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					if (downloadProgressBar == null)
						downloadProgressBar = ((ProgressBar) (findViewById(R.id.download_progress)));
					if (downloadProgressBar != null)
						downloadProgressBar.setVisibility(View.GONE);
					refreshMenuItems();
					/* If autoplay flag was set, start playing */
					if (intent.getBooleanExtra("com.lanrera.juz.free.extra.AUTOPLAY", false))
					{
						Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusStatus(CacheItem.CacheStatus.PLAYING);
						// The status is recorded together with the current service position when
						// one is known. getPosition is read only when the service is bound, and -1
						// otherwise, in which case only the status is stored.
						if ((fileName != null) && (audioCacheService != null) && (playlist != null))
						{
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position != -1)
								audioCacheService.updateProgress(fileName, position, CacheItem.CacheStatus.PLAYING);
							else
								audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
						}
						// Every play intent in this class uses player type 2, the same value
						// checked in the state-changed handler and in onServiceConnected.
						playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
						// startAndBindService also binds when no binding exists, so the later
						// state broadcasts find a bound service.
						startAndBindService(playIntent);
					}
					else
					{
						setStatusStatus(CacheItem.CacheStatus.DOWNLOADED);
						if ((fileName != null) && (audioCacheService != null) && (playlist != null))
						{
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position != -1)
								audioCacheService.updateProgress(fileName, position, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					// The deleted message is temporary. The delayed runnable below replaces it
					// with the real state after 4500 ms.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// The runnable re-reads the state when it fires. A playing or paused
						// service wins over the cache status, and getCurrentFileUri is called at
						// that moment, so it reflects whatever track is shown by then.
						handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusStatus(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusStatus(CacheItem.CacheStatus.PAUSED);
									else if (audioCacheService != null)
										setStatusStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}
								else
								{
									if (audioCacheService != null)
										setStatusStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}
								refreshMenuItems();
							}
						}, 4500L);
					}
					// The toast is shown immediately, independent of the delayed status update.
					Toast.makeText(Podcast32245_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					setStatusStatus(CacheItem.CacheStatus.CANCELLED);
					refreshMenuItems();
				}
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					String errorMessage = intent.getStringExtra("com.lanrera.juz.free.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusStatus(CacheItem.CacheStatus.ERROR);
					refreshMenuItems();
				}
			}
			else if ("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.lanrera.juz.free.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())))
				{
					String statusName = intent.getStringExtra("com.lanrera.juz.free.extra.STATUS");
					if (statusName != null)
					{
						// valueOf throws for an unknown name, so the service must send a
						// CacheStatus constant name.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						setStatusStatus(status);
						refreshMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Each receiver is non-null only between onStart and onStop. Null means it is not registered,
	 * which onStart and onStop both rely on.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread, where the delayed
	 * status restore must touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible;
	private TextView timeCurrentView;
	private TextView statusTextView;
	private TextView timeTotalView;
	private ProgressBar downloadProgressBar;

	/* Toggles the current time display while playback is paused */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The view may be left invisible after a tick, which is why stopBlinking sets it back
			// to VISIBLE.
			if (timeCurrentView != null)	{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * ARGB colour with alpha 0xDF, used until applyToolbarColor picks a colour from the theme or
	 * the toolbar palette.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * Set by onToolbarSwatchReady and used as the background of the controls and the episode
	 * header.
	 */
	private int toolbarColor;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private Playlist playlist; /* Set by onStart() */
	private AudioService audioService;
	/**
	 * The two flags track the bind request and the live connection separately. onStart skips
	 * binding when either is set, and onStop unbinds when either is set.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceStartRequested;

	/**
	 * -1 means the theme has not been resolved yet. onCreate looks it up once.
	 */
	int themeId = -1;
	/**
	 * -1 means no episode is shown. Most lookups then get no item, and getCurrentFileUri gives an
	 * empty string.
	 */
	private int trackIndex = -1;

	private boolean showShareAction = true;
	/**
	 * Captured in onCreateOptionsMenu. They stay null until the menu exists, so every visibility
	 * update checks them for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * The default is replaced on every onStart by the play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Static helper shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Same pattern as the playback-service flags, applied to the cache service binding.
	 */
	private boolean audioCacheBindRequested;

	/**
	 * Kept as single instances so updatePlayPauseButtons can swap them on the buttons container
	 * without allocating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first, so the layout from setContentView exists before the
		// lookups below.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast32245_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// NO_ID as the inflated id lets the inflated controls keep the id set in their own
			// layout.
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View viewRoot = controlsStub.inflate();
			if (viewRoot == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-press on the controls opens the menu built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);
		
		// The theme id is resolved only once, while it is still -1.
		if (themeId == -1) themeId = ActivityThemes.getThemeId(this, "com.lanrera.juz.free.Podcast32245");
		/* Restore saved instance state */
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes Track, so the saved index, including -1, comes
			// back here.
			trackIndex = savedInstanceState.getInt("Track");
			// The playlist is normally set in onStart. When it is still null here, both branches
			// are skipped and onStart chooses the track instead.
			if ((playlist != null) && (trackIndex != -1)) loadTrack(trackIndex);
		}
		/* If no instance state or if track not already set, load from intent */
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				// TRACK_INDEX defaults to -1. loadTrack ignores any index for which the playlist
				// has no item.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32245_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust music volume while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 means no palette colour is available yet, so the colour comes from the toolbar theme
		// attribute.
		applyToolbarColor(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are kept so onPrepareOptionsMenu, refreshMenuItems and updateMenuVisibility
		// can change their visibility later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		/* Set share action visibility */
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				/* Force display as action */
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		// The base class finishes the menu through its own overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* Only show 'Go to current track' if it isn't already the current track */
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean listsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(listsMatch && (currentTrack != -1) && (currentTrack != trackIndex)); 
			}
			else gotoCurrentTrackItem.setVisible(false); 
		}
		
		// Download items need the static flag, a bound cache service and a playlist. Otherwise all
		// three items are hidden.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download applies only to an item that is downloadable and not yet cached. Delete
			// applies only to a downloadable item that is already cached, so the two never show
			// together.
			boolean isDownloadable = ((item != null) && item.isDownloadable() && (!audioCacheService.isCached(fileName)));
			if (downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(fileName));
			// Cancel shows for a QUEUED or DOWNLOADING status, and Download shows only when
			// canDownload rules out those states.
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
			if (deleteItem != null) deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.isCached(fileName));
		}
		else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps this page to the playlist's current index, the track the service is
					// on.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					}
					else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind:
				// Rewind requires the service to hold this playlist. The service seeks to 0, and
				// the saved position of the playlist's current item is cleared. The seek bar is
				// reset only when the shown track is the active one.
				if (isPlaylistLoaded()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
					}
					if ((getSeekBar() != null) && this.isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case R.id.share:
			{
				// Builds "title (author, subtitle, date) uri" and keeps only the parts that are
				// present. For example, title "Ep 1", author "Ann", no subtitle and a parseable
				// date give "Ep 1 (Ann, <date>) <uri>", and a bare title gives "Ep 1 <uri>".
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String itemTitle = shareItem.title;
						String itemAuthor = shareItem.artist;
						String itemSubtitle = shareItem.album;
						String itemPubDate = shareItem.pubDate;
						boolean hasAuthor = ((itemAuthor != null) && (itemAuthor.length() > 0));
						boolean hasSubtitle = ((itemSubtitle != null) && (itemSubtitle.length() > 0));
						boolean hasPubDate = ((itemPubDate != null) && (itemPubDate.length() > 0));
						if (hasAuthor || hasSubtitle || hasPubDate) {
							String details = itemTitle + " (";
							if (hasAuthor) {
								details += itemAuthor;
								if (hasSubtitle) details += ", " + itemSubtitle;
								if (hasPubDate) {
									Date itemDate = DateParser.parse(itemPubDate);
									// The date is abbreviated and shows no time. If DateParser
									// returns null, the date part is left out.
									if (itemDate != null) details += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasSubtitle) {
								details += itemSubtitle;
								if (hasPubDate) {
									Date itemDate = DateParser.parse(itemPubDate);
									if (itemDate != null) details += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasPubDate) {
								Date itemDate = DateParser.parse(itemPubDate);
								if (itemDate != null) details += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							itemTitle = details + ")";
						}
						shareText = itemTitle + " " + shareItem.uri;
					}
					// With a playlist, the shared text replaces the activity title, even when no
					// item is found at trackIndex and shareText stays empty.
					title = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
			case R.id.stop:
				if (isPlaylistLoaded()) {
					// Stop is always sent as a service intent, even when the service is bound.
					Intent stopIntent = new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			case R.id.download:
			{
				// The third argument is the autoplay flag; it matches the AUTOPLAY extra of false
				// in the intent fallback. Without a bound cache service, the download is requested
				// by starting the service with an intent.
				if (audioCacheService != null) audioCacheService.startDownload(getCurrentFileUri(), false, false);
				else {
					Intent cacheIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFileUri());
					cacheIntent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;
			}
			case R.id.cancel_download:
				// Cancel works only with a bound cache service. There is no intent fallback.
				if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUri());
				break;
			case R.id.delete:
			{
				// Delete falls back to a DELETE intent when the cache service is not bound. The
				// DELETED broadcast then updates the status.
				if (audioCacheService != null) audioCacheService.deleteItem(getCurrentFileUri());
				else {
					Intent deleteIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		if (intent != null) {
			startActivity(intent);
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((audioCacheService == null) || (playlist == null)) return;
		AudioItem item = playlist.getItem(trackIndex);
		// Items that cannot be downloaded, or are already cached, get plain Play, Pause and Stop.
		// Other items get the download and stream choices.
		if ((item == null) || (!item.isDownloadable()) || (audioCacheService.isCached(getCurrentFileUri()))) {
			if (audioService != null) {
				// Play is offered when another track is active or nothing plays. Pause and Stop
				// are offered only for the active track.
				if ((!isCurrentTrackActive() || (!audioService.isPlaying()))) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if ((!isCurrentTrackActive() || (!audioService.isPlaying()))) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
		}
		else {
			// Both download entries depend on the static flag and on canDownload, so neither
			// appears while the file is queued or downloading.
			if (downloadEnabled && canDownload(getCurrentFileUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileUri())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			String fileName = getCurrentFileUri();
			// Streaming is offered only when the cache status shows the file is not already
			// streaming, downloading, downloaded, playing or paused.
			boolean canStream = false;
			if (audioCacheService != null) {
				CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
				if ((status != CacheItem.CacheStatus.STREAMING) &&
					(status != CacheItem.CacheStatus.DOWNLOADING) &&
					(status != CacheItem.CacheStatus.DOWNLOADED) &&
					(status != CacheItem.CacheStatus.PLAYING) &&
					(status != CacheItem.CacheStatus.PAUSED))
				{
					canStream = true;
				}
			}
			if (canStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			// isCurrentTrackActive is false when the service is unbound, so the isPlaying call is
			// reached only with a bound service.
			if (isCurrentTrackActive() && (audioService.isPlaying())) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only when the seek bar shows a position past the start.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		// audioCacheService is known to be non-null here because of the early return above.
		if (audioCacheService.isCached(getCurrentFileUri())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
			{
				/* Download and play */
				if (audioCacheService != null) audioCacheService.startDownload(getCurrentFileUri(), false, true);
				else {
					Intent cacheIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFileUri());
					cacheIntent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", true);
					startService(cacheIntent);
				}
				break;
			}
			case 12:
			{
				/* Download only */
				if (audioCacheService != null) audioCacheService.startDownload(getCurrentFileUri(), false, false);
				else {
					Intent cacheIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFileUri());
					cacheIntent.putExtra("com.lanrera.juz.free.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			}
			case 13:
				/* Cancel download */
				if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case 14:
				/* Stream */
				playSelectedTrack(PlayerType.STREAM);
				break; 
			case 15:
				/* Play */
				playSelectedTrack(playerType);
				break;
			case 16:
				/* Pause */
				if (isCurrentTrackActive()) pausePlayback();
				return true;
			case 17:
				/* Stop */
				if (isPlaylistLoaded()) {
					Intent stopIntent = new Intent("com.lanrera.juz.free.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18:
				/* Rewind */
				if (isPlaylistLoaded()) {
					// Same rewind steps as the options menu: service seek, cache reset for the
					// playlist's current item, and a seek-bar reset for the active track.
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
					}
					if ((getSeekBar() != null) && this.isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
			{
				/* Delete */
				if (audioCacheService != null) audioCacheService.deleteItem(getCurrentFileUri());
				else {
					Intent deleteIntent = new Intent("com.lanrera.juz.free.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.lanrera.juz.free.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// intent.
			setIntent(newIntent);
			/* Check current playlist to see if it has been set externally */
			Playlist manager = Podcast32245_PlaylistManager.getCurrentPlaylist();
			if (manager != null) playlist = manager;
			/* Now check intent for track */
			int track = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) loadTrack(track);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColorValue, int onVibrantTextColorValue) {
		if (vibrantColorValue != -1) {
			toolbarColor = vibrantColorValue;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(onVibrantTextColorValue);
	}

	@Override
	protected boolean isDetailActivity() { return true;	}
	@Override
	protected boolean isParentReachable() {	return parentChecker.isReachable(this, "material");	}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast32245_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true;	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Chooses how to play the shown track. Local or resource items play at once. Downloadable
	 * items that are not stream-only play from the cache when cached, stream when the play mode is
	 * STREAM, and otherwise are downloaded with autoplay, so the cache receiver starts playback
	 * when the file is ready.
	 */
	private void playSelectedTrack(PlayerType whichPlayer) {
		// Returns at once without a playlist or when the playlist rejects trackIndex.
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) return;
		if (audioService != null) {
			// The bound service gets this playlist before the intent is sent, so the TRACK_INDEX
			// extra refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		
		if (item.isLocal() || item.isResource()) {
			Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
			/* Use seek position from user interface */
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekPosition);
			setStatusStatus(CacheItem.CacheStatus.PLAYING);
			startAndBindService(playIntent);
		}
		else if (!item.isStreamOnly() && item.isDownloadable()) {
			if (audioCacheService == null) {
				// Downloadable items need the cache service to decide between cache, stream and
				// download. Without it the user gets a toast and nothing starts.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCacheService.isCached(item.uri)) {
				Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				// The status shows STREAMING when the service is already streaming this same file,
				// and PLAYING otherwise.
				setStatusStatus(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
				startAndBindService(playIntent);
			}
			else if (whichPlayer == PlayerType.STREAM) {
				Intent playIntent = new Intent("com.lanrera.juz.free.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.lanrera.juz.free.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.lanrera.juz.free.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				// The status shows PLAYING when the service already plays this file from the
				// cache, and STREAMING otherwise.
				setStatusStatus(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
				startAndBindService(playIntent);
			}
			else if (canDownload(item.uri)) {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					if (StorageUtils.isExternalStorageAvailable()) {
						// The seek position is stored in the cache before the download starts.
						// startDownload returns false when the download could not be started, and
						// the user then sees a toast.
						audioCacheService.setProgress(item.uri, getSeekPosition());
						boolean ok = audioCacheService.startDownload(item.uri, false, true);
						if (!ok) Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. A tap on the container does the
	 * opposite of the current state: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
		if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A null or empty name never matches, and neither does anything when getCurrentFileUri has no
	 * track and returns an empty string.
	 */
	private boolean isCurrentFile(String fileName) {
		return ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileUri()));
	}
	
	/**
	 * True only when the bound service holds this playlist and its current track index equals the
	 * shown trackIndex.
	 */
	private boolean isCurrentTrackActive() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex ==  trackIndex));
	}

	/**
	 * Shows the item at ndx and makes it the current page. An index with no item leaves trackIndex
	 * and the views unchanged. The header texts are set first, then the cache status and saved
	 * position, then the live playback state, which overrides both when the service is bound.
	 */
	private void loadTrack(int ndx) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(ndx);
		if (item == null) return;
		trackIndex = ndx;
		String title = item.title;
		String description = item.description;
		/* Format date relative to current date and time */
		String dateText = "";
		if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
			Date pubDate = DateParser.parse(item.pubDate);
			Date nowDate = new Date();
			// The publish date is shown relative to now at minute resolution with abbreviated
			// units. If the date cannot be parsed, the raw pubDate string is shown instead.
			if (pubDate != null) dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else dateText = item.pubDate;
		}
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) titleView.setText(title);
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null)) {
			// Shows a 1-based position. For example, trackIndex 0 in a 12-item playlist is passed
			// to x_of_y as 1 and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else if (trackView != null) trackView.setVisibility(View.GONE);
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if ((dateText != null) && (dateText.length() > 0)) {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else if (dateView != null) dateView.setVisibility(View.GONE);
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		// A null description is replaced by the no_description string.
		if (descriptionView != null) descriptionView.setText((description == null) ? getString(R.string.no_description) : description);

		TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		// With an empty artist name, the artist heading, line and text are all hidden.
		String artistName = "";
		if (artistName.length() > 0) {
			if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
			if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artistName);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
			if (artistLineView != null) artistLineView.setVisibility(View.GONE);
			if (artistTextView != null) artistTextView.setVisibility(View.GONE);
		}
		// These show the cache's view first. The playback-state block below replaces them for the
		// active track.
		updateCacheStatus(item.uri);
		updateProgressFromCache(item.uri);

		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(item.duration));
			// The bar's maximum is duration times 1000, matching the positions the service
			// reports. For example, a duration of 90 gives a maximum of 90000.
			if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
		}
		// The menu is updated only after trackIndex has changed, because both update methods read
		// it.
		updateMenuVisibility();
		refreshMenuItems();
		// When the service is bound, the buttons and status follow its live state the same way the
		// state-changed broadcast handler does.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(),  CacheItem.CacheStatus.PLAYING);
				setStatusStatus(status);
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusStatus(CacheItem.CacheStatus.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
				setStatusStatus(status);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem playerItem = playlist.getItem(trackIndex);
					if ((playerItem != null) && playerItem.isDownloadable()) {
						if ((audioCacheService == null) || (!audioCacheService.isCached(playerItem.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		String analyticsTitle = "Podcast (" + ActivityThemes.getThemeName(this, themeId) + ")";
	}
	
	/**
	 * True when the bound service holds this same playlist. Rewind, stop and following a track
	 * change all require it.
	 */
	private boolean isPlaylistLoaded() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	/**
	 * False without a bound cache service. Otherwise any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING allows a download; for example NONE, ERROR or CANCELLED all give true.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName); 
		return ((status != CacheItem.CacheStatus.QUEUED) &&
			(status != CacheItem.CacheStatus.DOWNLOADING) &&
			(status != CacheItem.CacheStatus.DOWNLOADED) &&
			(status != CacheItem.CacheStatus.PLAYING));
	}
	
	/**
	 * Used for the Cancel Download entries. It is false when the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName); 
		return ((status == CacheItem.CacheStatus.QUEUED) ||  (status == CacheItem.CacheStatus.DOWNLOADING));
	}

	/**
	 * The cache is marked PAUSED before the PAUSE intent goes out, so the status is recorded even
	 * before the service broadcasts its new state.
	 */
	private void pausePlayback() {
		if ((audioService == null) || (playlist == null)) return;
		boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex ==  trackIndex);
		if (match) {
			if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			Intent pauseIntent = new Intent("com.lanrera.juz.free.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		/* Save cache */
		if (audioCacheService != null) audioCacheService.saveCache("Podcast32245_cache.dat");
		else {
			Intent saveIntent = new Intent("com.lanrera.juz.free.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.lanrera.juz.free.extra.FILENAME", "Podcast32245_cache.dat");
			startService(saveIntent);
		}

		/* Disconnect from audio service */
		if (audioServiceBound || audioServiceStartRequested) {
			// Unbinding is also done when only the request flag is set, because onStart called
			// bindService before setting that flag.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStartRequested = false;
			audioService = null;
		}
		/* Disconnect from audio cache service */
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
		/* Unregister the audio service receiver */
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		/* Unregister the download file receiver */
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		/* Unregister the audio cache receiver */
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// The cached views are dropped so the next lookup finds them again through findViewById.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		/* Save current track */
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast32245_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast32245_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already shown, such as one kept from before onStop, takes priority over the
			// intent's TRACK_INDEX.
			if (trackIndex != -1) loadTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) loadTrack(track);
				}
			}
		}
		
		playerType = PodcastPreferences.getPlayMode(this);

		// The request flag stops a second bindService call if onStart runs again before the
		// connection arrives.
		if (!audioServiceBound && !audioServiceStartRequested) {
			audioServiceStartRequested = true;
			Intent startIntent = new Intent("com.lanrera.juz.free.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.lanrera.juz.free.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindRequested) {
			/* Bind to AudioCacheService */
			audioCacheBindRequested = true;
			Intent startIntent = new Intent("com.lanrera.juz.free.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		/* Register receiver for audio service status intents */
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.lanrera.juz.free.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.lanrera.juz.free.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.lanrera.juz.free.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.lanrera.juz.free.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.lanrera.juz.free.broadcast.ERROR");
			// The filters also require the default category, in addition to matching the actions.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		/* Register receiver for file download status intents */
		if (fileDownloaderReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED");
			fileFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS");
			fileFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED");
			fileFilter.addAction("com.lanrera.juz.free.FileDownloader.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerAppReceiver(fileDownloaderReceiver, fileFilter);
			}
		}

		/* Register receiver for audio cache service status intents */
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.ERROR");
			audioCacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.lanrera.juz.free.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerAppReceiver(audioCacheServiceReceiver, audioCacheFilter);
			}
		}
		updateSeekBar();
	}

	/* Registers a receiver for broadcasts sent from within this application only */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older releases use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * The view is looked up on first use. A layout without it makes this call a no-op.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) timeTotalView = ((TextView) findViewById(R.id.time_total));
		if (timeTotalView != null) timeTotalView.setText(text);		
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = ((TextView) findViewById(R.id.time_current));
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}
	
	/**
	 * STOPPED and READY leave the status line empty. Every other status shows its label from
	 * getLabel.
	 */
	private void setStatusStatus(CacheItem.CacheStatus status) {
		if (statusTextView == null) statusTextView = ((TextView) findViewById(R.id.status_text));
		if (statusTextView != null) {
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) statusTextView.setText("");
			else statusTextView.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Used for free text such as download progress, buffering or errors, in place of a status
	 * label.
	 */
	private void setStatusMessage(String text) {
		if (statusTextView == null) statusTextView = ((TextView) findViewById(R.id.status_text));
		if (statusTextView != null) statusTextView.setText(text);
	}
	
	/**
	 * Resets both the bar and the time text to the start.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Only a positive saved position is applied. A position of 0 leaves the bar as it was.
	 */
	private void updateProgressFromCache(String fileName) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(fileName);
			if ((seekPosition > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
			}
		}
	}
	
	private void updateCacheStatus(String fileName) {
		if (audioCacheService != null) {
			setStatusStatus(audioCacheService.getStatus(fileName));
		}
	}
	
	/**
	 * Reads the current position from the seek bar, or 0 when the bar is missing. Play requests
	 * send this position as SEEK_TO.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) return seekBar.getProgress();
		else return 0;
	}
	
	/**
	 * Every receiver and cache call keys on this URI. The empty string it returns without a track
	 * matches no broadcast, because the handlers reject empty names.
	 */
	private String getCurrentFileUri() {
		// Gives the URI of the item at trackIndex, or an empty string when no playlist is loaded
		// or no track is shown.
		if (playlist != null && playlist.getItem(trackIndex) != null) return playlist.getItem(trackIndex).uri;
		else return "";
	}
		
	/**
	 * Paused states start the blinker. Playing, stopped and preparing states stop it.
	 */
	private void startBlinking() {
		if (blinker != null) blinker.start();
	}
	
	private void stopBlinking() {
		// The blinker is stopped only once the time view has been found, and the view is set back
		// to VISIBLE in case a tick left it hidden.
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the bar lazily. onStop clears it and updateSeekBar always re-finds it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Shows Go to current track when the service plays this playlist but is on another track. The
	 * menu is invalidated only when the visibility actually changes, so frequent state broadcasts
	 * do not rebuild it each time.
	 */
	private void updateMenuVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean oldState = gotoCurrentTrackItem.isVisible();
			boolean newState = ((audioService != null) && (trackIndex != -1) && isPlaylistLoaded() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
			if (oldState != newState) {
				gotoCurrentTrackItem.setVisible(newState);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service. When get() returns null the connection
			// is ignored and audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) return;
			audioServiceBound = true;
			// The seek bar is refreshed here because the updateSeekBar call in onStart returned
			// early before the service was known.
			updateSeekBar();
			/* If a playlist has already been loaded, reconcile it with the playlist held by the service */
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes ours.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// For the same playlist, the service's own object is adopted, so
					// getCurrentIndex follows the service.
					playlist = servicePlaylist;
				}
				else {
					/* Replace the service playlist only if it is not in use */
					if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
						(servicePlaylist.state !=  AudioService.PlaybackState.Playing) &&
						(servicePlaylist.state !=  AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The options menu is rebuilt so Go to current track reflects the reconciled
				// playlist.
				supportInvalidateOptionsMenu();
				/* Blink the time display if playback is paused */
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) startBlinking();
					}
				}
				return;
			}
			
			/* Restore from playlist saved inside service if no playlist is loaded */
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no local playlist, the service's playlist is taken over only when it is not
			// empty and was started with player type 2.
			if ((servicePlaylist != null) &&  (servicePlaylist.size() > 0) &&
				(audioService.getPlayerType() == 2)) {
				/* Only take over a playlist that belongs to this activity */
				String activityClassName = Podcast32245_Episode.this.getClass().getName();
				// Ownership matches either on the full activity class name or when this class name
				// contains the stored suffix.
				if ((activityClassName.equals(servicePlaylist.activityClassName)) || (activityClassName.contains(servicePlaylist.activityClassSuffix))) {
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder reference may be null. The bound flag is set anyway, but the
			// cache-dependent steps below are skipped.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			/* Load cache data */
			if (audioCacheService != null) {
				// Selects this activity's cache file, so later status and progress queries read
				// its records.
				audioCacheService.switchCache("Podcast32245_cache.dat");
				/* Update status text */
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isPlaying = ((audioService != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							(audioService.currentTrackIndex == trackIndex));
						// For the track the service is on, the live position from updateSeekBar
						// wins over the saved one.
						if (!isPlaying) updateProgressFromCache(item.uri);
					}
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Adds an item only when its id is not already in the menu, so repeated calls never duplicate
	 * an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuTag, int stringId) {
		if (menu.findItem(menuTag) == null) menu.add(Menu.NONE, menuTag, Menu.NONE, stringId);
	}
	
	/**
	 * Applies the same download, cancel and delete rules as onPrepareOptionsMenu. Cancel, though,
	 * shows only for DOWNLOADING here. The menu is invalidated only when some item's visibility
	 * changed, and all three items are hidden when the cache service or the playlist is missing.
	 */
	private void refreshMenuItems() {
		boolean menuChanged = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = ((item != null) && item.isDownloadable() && (!audioCacheService.isCached(fileName)));
			if (downloadItem != null) {
				boolean oldState = downloadItem.isVisible();
				boolean newState = isDownloadable && canDownload(fileName);
				if (oldState != newState) {
					downloadItem.setVisible(newState);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldState = cancelDownloadItem.isVisible();
				boolean newState = isDownloadable && (audioCacheService != null) && (audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING);
				if (oldState != newState) {
					cancelDownloadItem.setVisible(newState);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean oldState = deleteItem.isVisible();
				boolean newState = (item != null) && item.isDownloadable() && audioCacheService.isCached(fileName);
				if (oldState != newState) {
					deleteItem.setVisible(newState);
					menuChanged = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				boolean oldState = downloadItem.isVisible();
				if (oldState) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldState = cancelDownloadItem.isVisible();
				if (oldState) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean oldState = deleteItem.isVisible();
				if (oldState) {
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}
		if (menuChanged) this.supportInvalidateOptionsMenu();
	}

	private void updateSeekBar() {
		// The bar is always looked up again here, because onStop cleared the field.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if ((seekBar == null) || (audioService == null)) return;
		boolean isActiveTrack = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
		// For a prepared active track, the service supplies the maximum, position and total time.
		// Otherwise the cached position is shown, or 0 when there is none.
		if (audioService.isPrepared() && isActiveTrack) {
			seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getPosition();
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalDuration = audioService.getDuration();
			setTotalTimeText((totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : "0:00");
			// While playing, progressUpdater refreshes the bar once a second.
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
		}
		else {
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if ((audioCacheService != null) && (item != null)) {
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else seekBar.setProgress(0);
		}
		// A new listener replaces the previous one on each call. Only changes made by the user are
		// handled.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { /* Do nothing */ }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { /* Do nothing */ }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser || (audioService == null)) return;
				boolean isActiveTrack = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
				// A drag seeks the service only for the active track. The time text and the cached
				// position follow the drag for any track, so a later Play resumes from the
				// position chosen on the bar.
				if (isActiveTrack) audioService.seekTo(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
				if (audioCacheService != null) audioCacheService.setProgress(getCurrentFileUri(), progress);
			}
		});
		/* Use correct play/pause button */
		updatePlayPauseButtons((!audioService.isPlaying() || ! isActiveTrack) ? false : true);
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing. Once paused or stopped
	 * the chain ends, and the next updateSeekBar on a Playing state starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops at once when the bar is gone, as after onStop, or when the service is unbound
			// or neither playing nor paused.
			if ((seekBar == null) || (audioService == null) || (!audioService.isPlaying() && !audioService.isPaused())) return;
			boolean isActiveTrack = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
			if (isActiveTrack) {
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * The cache status is preferred, and the default is used only when the cache reports NONE or
	 * is unbound. For example, STREAMING in the cache returns STREAMING, and NONE with default
	 * PLAYING returns PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) status = audioCacheService.getStatus(uri);
		if (status == CacheItem.CacheStatus.NONE) status = defaultStatus;
		return status;
	}

	private void applyToolbarColor(int onVibrantTextColorValue)
	{
		// -1 asks for the colour from the toolbar theme. When that attribute resolves to 0,
		// textColor keeps its previous value.
		if (onVibrantTextColorValue == -1) {
			/* If no colour given, use the one from the toolbar theme attribute */
			int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (id != 0) {
				onVibrantTextColorValue = ThemeUtils.getColor(ThemeUtils.obtainStyledAttributes(this, id));
				textColor = onVibrantTextColorValue;
			}
		}
		else textColor = onVibrantTextColorValue;
		/* Bottom controls should use same colour */
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(textColor);
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(textColor);
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(textColor);
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(textColor);
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(textColor);
	}

	/**
	 * The service is started first so playback runs even while unbound. When no binding exists one
	 * is requested, and onServiceConnected updates the UI; an existing binding gets the seek bar
	 * updated at once, since no new connection callback will arrive.
	 */
	private void startAndBindService(Intent playIntent) {
		startService(playIntent);
		if (!audioServiceBound) {
			audioServiceStartRequested = true;
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			/* Update UI already since binding already exists */
			updateSeekBar();
		}
	}
}
