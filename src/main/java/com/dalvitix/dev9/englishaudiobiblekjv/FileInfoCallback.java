package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Audio39249's listener for the metadata of a file: closes dialog 3 and shows the track info
 * dialog with artist, album and year. Null metadata leaves them empty.
 */
final class FileInfoCallback implements MetadataListener {
	final Audio39249 activity;
	final AudioItem item;

	FileInfoCallback(Audio39249 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = metadata != null ? metadata.artist : "";
		activity.trackInfoAlbum = metadata != null ? metadata.album : "";
		activity.trackInfoYear = metadata != null ? metadata.year : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
