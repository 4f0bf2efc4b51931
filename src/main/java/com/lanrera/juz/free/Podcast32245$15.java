package com.lanrera.juz.free;

/**
 * Receives the stream lookup result for one item and hands it back to the activity.
 */
final class Podcast32245$15 implements ShoutcastInfoCallback {
	
	final Podcast32245 this$0;
	final AudioItem item;
	
	Podcast32245$15(Podcast32245 podcast32245, AudioItem audioitem)	{
		this$0 = podcast32245;
		item = audioitem;
	}
	
	@Override
	public final void infoReceived(AudioItem audioItem, ShoutcastInfo streaminfo)	{
		this$0.showTrackInfo(item, streaminfo);
	}
	
	@Override
	public final void onSourceError(String s, int i)	{
		// Only error codes -3 and -1 keep the text; any other code leaves lastTrackInfoHtml as it
		// was.
		if(i == -3 || i == -1)
			this$0.lastTrackInfoHtml = s;
	}
}
