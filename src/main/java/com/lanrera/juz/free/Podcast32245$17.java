package com.lanrera.juz.free;

final class Podcast32245$17 implements Runnable	{

	final Podcast32245 this$0;
	final AudioItem item;
	
	Podcast32245$17(Podcast32245 podcast32245, AudioItem audioitem)	{
		this$0 = podcast32245;
		item = audioitem;
	}
	
	@Override
	public final void run()	{
		this$0.removeDialog(3);
		Podcast32245.clearTrackInfoState(this$0);
		// This runs before the fields are filled and before showingTrackInfo is set, which is the
		// reverse of the listener path.
		Podcast32245.prepareTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast32245.updateTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
