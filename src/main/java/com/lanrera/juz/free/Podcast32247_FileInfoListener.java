/*
 * Callback that, when file track info arrives, swaps the waiting dialog for the track info dialog.
 * The title and description come from the audio item, and artist, album and year come from the
 * loaded info.
 */
package com.lanrera.juz.free;

final class Podcast32247_FileInfoListener implements ShoutcastInfoCallback {
	private final Podcast32247 activity;
	private final AudioItem item;

	Podcast32247_FileInfoListener(Podcast32247 inst, AudioItem audioItem) {
		activity = inst;
		item = audioItem;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Close the waiting dialog (3) and show the track info dialog (2)
		activity.removeDialog(3);
		activity.cleanupTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those three fields left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;	
		activity.rebuildTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.scrollTrackInfoToTop();

		activity.showDialog(2);
	}
}
