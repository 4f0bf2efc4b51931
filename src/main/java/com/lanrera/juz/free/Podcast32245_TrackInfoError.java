/*
 * Runnable for a failed track info lookup: it removes the activity's dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.lanrera.juz.free;

import android.widget.Toast;

final class Podcast32245_TrackInfoError implements Runnable	{

	final Podcast32245 activity;
	
	Podcast32245_TrackInfoError(Podcast32245 activity)	{
		this.activity = activity;
	}
	
	@Override
	public final void run()	{
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
