package com.lanrera.juz.free;

final class Podcast32246$17 implements Runnable	{

	final Podcast32246 this$0;
	final AudioItem item;
	
	Podcast32246$17(Podcast32246 audioitem, AudioItem audioitem1)	{
		this$0 = audioitem;
		item = audioitem1;
	}
	
	@Override
	public final void run()	{
		this$0.removeDialog(3);
		Podcast32246.clearTrackInfoState(this$0);
		// This runs before the fields are filled and before showingTrackInfo is set, the reverse
		// of the listener path.
		Podcast32246.prepareTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast32246.updateTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
