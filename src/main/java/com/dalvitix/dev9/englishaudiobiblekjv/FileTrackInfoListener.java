/*
 * Fills the owner's track-info fields from the loaded tags and the item's own title and
 * description, then replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class FileTrackInfoListener implements MetadataListener {
	private final Audio39303 owner;
	private final AudioItem mItem;

	FileTrackInfoListener(Audio39303 owner, AudioItem item) {
		this.owner = owner;
		mItem = item;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.metadataTask = null;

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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The pending item is cleared once its info has been copied into the owner.
		owner.pendingItem = null;

		// Opened last, after every track-info field holds this item's values.
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
