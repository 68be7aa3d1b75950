package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows the track info dialog with the loaded metadata.
 */
final class TrackInfoMetadataListener implements MetadataListener {
	
	final Audio39266 owner;
	final AudioItem item;

	
	TrackInfoMetadataListener(Audio39266 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 opens. Resetting the state first keeps the previous
		// track's values out of the views.
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
