package com.lanrera.juz.free;

import android.widget.Toast;

final class Podcast32246$18 implements Runnable	{

	final Podcast32246 this$0;

	Podcast32246$18(Podcast32246 podcast)	{
		this$0 = podcast;
	}

	@Override
	public final void run()	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first. The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
