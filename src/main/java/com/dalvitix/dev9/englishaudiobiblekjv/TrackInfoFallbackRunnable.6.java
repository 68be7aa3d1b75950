package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows track info with only the item's title and description, used when the metadata could not be
 * read.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio39311 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio39311 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		// Here the dialog is refreshed before the fields are set, while the metadata path
		// refreshes after.
		activity.refreshTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
