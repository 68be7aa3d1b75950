package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39252$17 implements MetadataListener {
	final Audio39252 owner;
	final AudioItem item;
	Audio39252$17(final Audio39252 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(final TrackMetadata md) {
		// 3: track info loading dialog
		owner.removeDialog(3);
		Audio39252.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if(md != null) {
			owner.trackInfoArtist = md.artist;
			owner.trackInfoAlbum = md.album;
			owner.trackInfoYear = md.year;
		}
		else {
			// Missing metadata gives empty strings rather than nulls.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio39252.loadTrackArt(owner);
		owner.trackInfoReady = true;
		Audio39252.refreshTrackView(owner);
		// 2: track info dialog
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
