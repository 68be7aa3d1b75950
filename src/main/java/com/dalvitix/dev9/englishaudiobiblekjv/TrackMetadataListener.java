package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows the track info dialog for one item; null metadata still shows it with title and
 * description and empty artist, album and year.
 */
final class TrackMetadataListener implements MetadataListener {
	final Audio39281 owner;
	final AudioItem item;
	TrackMetadataListener(Audio39281 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// close the loading dialog
		owner.removeDialog(3);
		// Reset comes first so no field from a previously shown item survives.
		owner.resetTrackInfo();
		// set all the metadata for show track info
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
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
		// update the view and show the alert!
		owner.updateTrackInfoView();
		// Set before refreshTrackInfoState so the refresh sees the dialog as showing.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
