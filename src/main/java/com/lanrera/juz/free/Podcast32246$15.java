package com.lanrera.juz.free;

final class Podcast32246$15 implements ShoutcastInfoCallback {

	final Podcast32246 this$0;
	final AudioItem item;
	
	Podcast32246$15(Podcast32246 audioitem, AudioItem audioitem1)	{
		this$0 = audioitem;
		item = audioitem1;
	}

	@Override
	public final void infoReceived(AudioItem audioItem, ShoutcastInfo streaminfo)	{
		this$0.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onSourceError(String s, int i)	{
		// Only error codes -3 and -1 store the text in lastBadPage; any other code is ignored.
		if(i == -3 || i == -1)
			this$0.lastBadPage = s;
	}
	
}
