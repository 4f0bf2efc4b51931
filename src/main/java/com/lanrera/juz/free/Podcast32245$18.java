package com.lanrera.juz.free;

import android.widget.Toast;

final class Podcast32245$18 implements Runnable	{

	final Podcast32245 this$0;
	
	Podcast32245$18(Podcast32245 podcast32245)	{
		this$0 = podcast32245;
	}
	
	@Override
	public final void run()	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first. The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
}
