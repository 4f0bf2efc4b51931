package com.lanrera.juz.free;

/**
 * Receives the stream lookup result for one item and hands it back to the activity.
 */
final class Podcast32245_StreamInfoListener implements ShoutcastInfoCallback {
	
	final Podcast32245 activity;
	final AudioItem item;
	
	Podcast32245_StreamInfoListener(Podcast32245 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void infoReceived(AudioItem audioItem, ShoutcastInfo streaminfo)	{
		activity.showTrackInfo(item, streaminfo);
	}
	
	@Override
	public final void onSourceError(String source, int code)	{
		// Only error codes -3 and -1 keep the source; any other code leaves lastBadUrl as it
		// was.
		if(code == -3 || code == -1)
			activity.lastBadUrl = source;
	}
}
