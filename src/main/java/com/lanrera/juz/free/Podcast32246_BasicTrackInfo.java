/*
 * Runs on the Podcast32246 activity to show basic info for one AudioItem. It removes dialog 3,
 * clears state and scroll, copies only the item's title and description, and blanks the rest. It
 * then rebuilds and shows dialog 2.
 */
package com.lanrera.juz.free;

final class Podcast32246_BasicTrackInfo implements Runnable	{

	final Podcast32246 activity;
	final AudioItem item;
	
	Podcast32246_BasicTrackInfo(Podcast32246 activity, AudioItem item)	{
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
