package com.lanrera.juz.free;

final class Podcast32247_StreamInfoListener implements ShoutcastInfoCallback {

	private final Podcast32247 activity;
	private final AudioItem item;

	Podcast32247_StreamInfoListener(Podcast32247 inst, AudioItem aitem) {
		activity = inst;
		item = aitem;
	}

	@Override
	public void infoReceived(AudioItem audioItem, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Only statuses -1 and -3 record the url as the last bad url. All others are ignored.
	 */
	@Override
	public void onSourceError(String url, int httpstatus) {
		if (!(httpstatus == -1 || httpstatus == -3))
			return;
		else
			activity.lastBadUrl = url;
	}
}
