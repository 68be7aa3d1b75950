/*
 * Metadata callback that closes the loading dialog, clears the owner's pending task and item,
 * fills its track-info fields from the item and metadata, and opens the track info dialog scrolled
 * to the top.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39252$17 implements MetadataListener {
	final Audio39252 owner;
	final AudioItem item;
	Audio39252$17(final Audio39252 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(final TrackMetadata md) {
		// 3: track info loading dialog
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if(md != null) {
			owner.trackInfoArtist = md.artist;
			owner.trackInfoAlbum = md.album;
			owner.trackInfoYear = md.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		// 2: track info dialog
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
