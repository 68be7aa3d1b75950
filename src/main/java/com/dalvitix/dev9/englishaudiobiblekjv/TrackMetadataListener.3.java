package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackMetadataListener implements MetadataListener {
	private final Audio39303 owner;
	private final AudioItem mItem;

	TrackMetadataListener(Audio39303 owner, AudioItem item) {
		this.owner = owner;
		mItem = item;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		Audio39303.clearTrackInfo(owner);

		owner.trackInfoTitle = mItem.title;
		// Null metadata clears the three fields to empty strings rather than null.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared because this path has no stream info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = mItem.description;
		// The fields are filled before the dialog is updated and shown.
		Audio39303.fillTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio39303.updateTrackInfoDialog(owner);

		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
