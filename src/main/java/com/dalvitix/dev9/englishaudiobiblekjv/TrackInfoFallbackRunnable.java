package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio39263 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio39263 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when track info cannot be read: shows dialog 2 with only the item's title and
		// description.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
