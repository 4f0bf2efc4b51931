/*
 * Runnable that closes the waiting dialog and shows a long toast saying the track info could not
 * be loaded.
 */
package com.lanrera.juz.free;

import android.widget.Toast;

final class Podcast32247_TrackInfoError implements Runnable {
	private final Podcast32247 activity;

	Podcast32247_TrackInfoError(Podcast32247 inst
			) {
		activity = inst;
	}

	@Override
	public void run() {
		// Close the waiting dialog (3)
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
