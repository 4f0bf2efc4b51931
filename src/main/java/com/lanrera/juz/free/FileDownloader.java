package com.lanrera.juz.free;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService handles one intent at a time on a worker thread, while cancel requests arrive
 * through onStartCommand on the main thread.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/** Sent when the download of a file starts. */
	public static final String BROADCAST_DOWNLOADING = "com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADING";

	/** Sent as periodic progress updates in downloading the file. */
	public static final String BROADCAST_PROGRESS = "com.lanrera.juz.free.FileDownloader.broadcast.PROGRESS";

	/** Sent when downloading is complete. */
	public static final String BROADCAST_DOWNLOADED = "com.lanrera.juz.free.FileDownloader.broadcast.DOWNLOADED";

	/** Sent when the download is cancelled. */
	public static final String BROADCAST_CANCELLED = "com.lanrera.juz.free.FileDownloader.broadcast.CANCELLED";

	/**
	 * Sent when an error occurs while downloading. Includes
	 * {@link #EXTRA_ERROR_MESSAGE} extra with the text of the exception.
	 */
	public static final String BROADCAST_ERROR = "com.lanrera.juz.free.FileDownloader.broadcast.ERROR";

	/**
	 * Sent as a {@link String} extra in {@link #BROADCAST_ERROR} messages, in
	 * the event of an error in attempting to download the content.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.lanrera.juz.free.extra.ERROR_MESSAGE";

	/** Extra identifying the URI. Added to all broadcast messages. */
	public static final String EXTRA_FROM_URI = "com.lanrera.juz.free.extra.FROM_URI";

	/**
	 * Extra identifying path of downloading file. Added to broadcast messages
	 * relating to local file operations.
	 */
	public static final String EXTRA_TO_PATH = "com.lanrera.juz.free.extra.TO_PATH";

	/** Extra with progress status in bytes. */
	public static final String EXTRA_PROGRESS_BYTES = "com.lanrera.juz.free.extra.PROGRESS_BYTES";

	/** Extra with total size in bytes. */
	public static final String EXTRA_TOTAL_BYTES = "com.lanrera.juz.free.extra.TOTAL_BYTES";

	/** Extra with the Accept header to send with the request. */
	public static final String EXTRA_ACCEPT_HEADER = "com.lanrera.juz.free.extra.ACCEPT_HEADER";

	/** Extra with list of unacceptable MIME types. */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanrera.juz.free.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Extra indicating whether or not to overwrite existing file, default is
	 * true.
	 */
	public static final String EXTRA_OVERWRITE = "com.lanrera.juz.free.extra.OVERWRITE";

	/** Whether to autoplay file after successful download. */
	public static final String EXTRA_AUTOPLAY = "com.lanrera.juz.free.extra.AUTOPLAY";

	/**
	 * Volatile because the main thread writes these and the worker thread reads them mid-download.
	 */
	private volatile boolean cancelled;
	private volatile String currentUri;
	/**
	 * Replaced for each download; cancelling sets its flag so the running transfer stops.
	 */
	DownloadProgressListener activeListener;

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was handled in onStartCommand; queued here as well, it is no download request.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		cancelled = false;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}

		final File f = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// Checked before reporting success, so a cancelled download never also broadcasts
		// completion.
		if (cancelled) {
			broadcastCancelled(currentUri);
			return;
		}

		// A null file means downloadFile has already broadcast the error.
		if (f != null) {
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			broadcastCompleted(currentUri, f.getAbsolutePath(), autoplay);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					// A null URI cancels whatever is running; an empty URI cancels nothing;
					// otherwise it must match the current download.
					final String uriSpecified = intent.getStringExtra(EXTRA_FROM_URI);
					// only cancel the currently-running download
					if (uriSpecified == null || uriSpecified.length() > 0 && uriSpecified.equals(currentUri)) {
						cancelled = true;
						if (activeListener != null) {
							activeListener.cancelled = true;
						}
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_CANCEL = "com.lanrera.juz.free.FileDownloader.action.CANCEL";

	@Override
	public void onDestroy() {
		// Flags the transfer so the worker thread stops when the service is torn down.
		cancelled = true;
		if (activeListener != null) {
			activeListener.cancelled = true;
		}
		super.onDestroy();
	}

	private void broadcastDownloading(final String uri, final String toPath) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(i);
	}

	private void broadcastProgress(final String uri, final long currentProgress, final long total) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PROGRESS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_PROGRESS_BYTES, currentProgress);
		i.putExtra(EXTRA_TOTAL_BYTES, total);
		sendBroadcast(i);
	}

	private void broadcastCompleted(final String uri, final String toPath, final boolean autoplay) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		i.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(i);
	}

	private void broadcastCancelled(final String uri) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	private void broadcastError(final String uri, final String exceptionText) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_ERROR_MESSAGE, exceptionText);
		sendBroadcast(i);
	}

	/**
	 * @return result File, or null if download failure
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
							  final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File f = new File(toPath);
		if (f.isDirectory()) {
			final String toFilename = URLUtil.guessFileName(fromUri, null, null);
			if (toFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			f = new File(f, toFilename);
		}

		// With overwrite off, an existing file counts as a finished download and is reported as
		// completed without any network access.
		if (!overwrite && f.exists()) {
			return f;
		}

		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release below frees it. A failed acquire is
				// only logged and the download still goes ahead.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (final java.lang.UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			broadcastDownloading(fromUri, f.getAbsolutePath());
			activeListener = new DownloadProgressListener(fromUri);
			final DownloadProgressListener listener = activeListener;

			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			final HttpURLConnection connection = HttpTransfer.openConnection(fromUri, acceptHeader, null,
					30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null
						&& HttpTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so it is caught below and sent as
					// BROADCAST_ERROR.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpTransfer.downloadToFile(connection, f, listener);
			}
		} catch (final IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on success, error and cancel alike, so the lock is never left held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return f;
	}

	/**
	 * Forwards transfer progress as broadcasts and tells the transfer whether to stop.
	 */
	private final class DownloadProgressListener implements HttpTransfer.TransferListener {
		private String fromUri;
		private long totalBytes;
		boolean cancelled;

		DownloadProgressListener(final String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean publishProgress(final long currentProgress) {
			if (!cancelled) {
				broadcastProgress(fromUri, currentProgress, totalBytes);
			}
			// Returning true asks the transfer to stop; progress broadcasts stop once cancelled.
			return cancelled;
		}

		@Override
		public final void addTotalBytes(final long baseSize) {
			// Accumulates across calls. For example, 100 then 50 gives a total of 150.
			totalBytes += baseSize;
		}
	}
}
