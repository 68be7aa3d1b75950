package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoMetadataListener implements MetadataListener {
	final Audio39263 activity;
	final AudioItem item;

	TrackInfoMetadataListener(Audio39263 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		// Dialog 3 is dismissed and the pending request cancelled before dialog 2 opens. Null
		// metadata shows blank artist, album and year.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.trackInfoTitle = item.title;

		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
