/*
 * Turns the TrackInfo loaded for one AudioItem into the Podcast32245 activity's track-info fields,
 * then shows dialog 2. Title and description come from the item. Artist, album and year come from
 * the result, or stay empty when it is null, and the shoutcast text is always empty. Dialog 3 goes
 * first, and dialog 2 is rebuilt so it shows the new fields.
 */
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
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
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
		activity.rebuildTrackInfoDialog();
		activity.showingTrackInfo = true;
		// Here scrollTrackInfoToTop runs after every field is filled and showingTrackInfo is true.
		activity.scrollTrackInfoToTop();
		activity.showDialog(2);
	}
	
}
