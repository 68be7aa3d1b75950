package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Fills the activity's track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoMetadataListener implements MetadataListener {
	final Audio39297 activity;
	final AudioItem item;
	
	TrackInfoMetadataListener (Audio39297 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio39297.access$4500(activity);
		activity.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are cleared rather than keeping the previous
		// track's values.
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
		Audio39297.access$4300(activity);
		activity.showingTrackInfo = true;
		Audio39297.access$4700(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
