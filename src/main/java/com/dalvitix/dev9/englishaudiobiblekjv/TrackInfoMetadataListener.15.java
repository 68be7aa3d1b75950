package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoMetadataListener implements MetadataListener {
	final AudioItem item;

	TrackInfoMetadataListener(final Audio39314 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	// populate and show the Track Info dialog
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown below.
		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// Null metadata still opens the dialog, with empty artist, album and year, never null
		// strings.
		if (null != metadata) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoImage();

		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	// declare a final field
	private final Audio39314 owner;
}
