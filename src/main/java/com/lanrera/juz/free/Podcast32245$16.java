package com.lanrera.juz.free;

final class Podcast32245$16 implements ShoutcastInfoCallback	{

	final Podcast32245 this$0;
	final AudioItem item;
	
	Podcast32245$16(Podcast32245 podcast32245, AudioItem audioitem)	{
		this$0 = podcast32245;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)	{
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		this$0.removeDialog(3);
		Podcast32245.clearTrackInfoState(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so nothing from an earlier item remains.
		if(trackinfo != null)	{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else	{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast32245.updateTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		// Here prepareTrackInfo runs after every field is filled and showingTrackInfo is true.
		Podcast32245.prepareTrackInfo(this$0);
		this$0.showDialog(2);
	}
	
}
