/*
 * Shows dialog 2 for an item with only its title and description, clearing artist, album, year and
 * shoutcast info, and logs the event as an AssetFileDescriptor error.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39311$18 implements Runnable {
	final Audio39311 activity;
	final AudioItem item;

	Audio39311$18(Audio39311 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position is reset so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
