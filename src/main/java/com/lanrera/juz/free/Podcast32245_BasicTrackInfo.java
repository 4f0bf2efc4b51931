/*
 * Runs on the Podcast32245 activity to show basic info for one AudioItem. It drops dialog 3 and
 * clears state, keeps only the item's title and description, blanks the other fields, then
 * rebuilds and shows dialog 2.
 */
package com.lanrera.juz.free;

final class Podcast32245_BasicTrackInfo implements Runnable	{

	final Podcast32245 activity;
	final AudioItem item;
	
	Podcast32245_BasicTrackInfo(Podcast32245 activity, AudioItem item)	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()	{
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.scrollTrackInfoToTop();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.rebuildTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
