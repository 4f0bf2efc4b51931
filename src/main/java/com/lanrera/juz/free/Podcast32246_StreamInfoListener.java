package com.lanrera.juz.free;

final class Podcast32246_StreamInfoListener implements ShoutcastInfoCallback {

	final Podcast32246 activity;
	final AudioItem item;
	
	Podcast32246_StreamInfoListener(Podcast32246 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void infoReceived(AudioItem audioItem, ShoutcastInfo streaminfo)	{
		activity.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onSourceError(String source, int code)	{
		// Only error codes -3 and -1 store the source in lastBadUrl; any other code is ignored.
		if(code == -3 || code == -1)
			activity.lastBadUrl = source;
	}
	
}
