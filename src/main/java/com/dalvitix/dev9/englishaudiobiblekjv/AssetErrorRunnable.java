package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Audio39249: the asset could not be opened, so the track info dialog shows only the item's title
 * and description.
 */
final class AssetErrorRunnable implements Runnable {
	final Audio39249 activity;
	final AudioItem item;

	AssetErrorRunnable(Audio39249 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
