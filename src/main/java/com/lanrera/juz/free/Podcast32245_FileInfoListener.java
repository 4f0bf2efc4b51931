package com.lanrera.juz.free;

final class Podcast32245_FileInfoListener implements ShoutcastInfoCallback	{

	final Podcast32245 activity;
	final AudioItem item;
	
	Podcast32245_FileInfoListener(Podcast32245 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)	{
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		activity.removeDialog(3);
		Podcast32245.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so nothing from an earlier item remains.
		if(trackinfo != null)	{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else	{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast32245.updateTrackInfoView(activity);
		activity.showingTrackInfo = true;
		// Here prepareTrackInfo runs after every field is filled and showingTrackInfo is true.
		Podcast32245.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
	
}
