/*
 * Runnable that fills the activity's track info from the audio item alone. It sets the title and
 * description, clears artist, album, year and shoutcast, then rebuilds and shows the track info
 * dialog.
 */
package com.lanrera.juz.free;

final class Podcast32247_BasicTrackInfo implements Runnable {
	private final Podcast32247 activity;
	private final AudioItem item;

	Podcast32247_BasicTrackInfo(Podcast32247 inst,
			AudioItem audioItem) {
		activity = inst;
		item = audioItem;
	}

	@Override
	public void run() {
		// Close the waiting dialog (3) and show the track info dialog (2)
		activity.removeDialog(3);
		activity.cleanupTrackInfo();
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
