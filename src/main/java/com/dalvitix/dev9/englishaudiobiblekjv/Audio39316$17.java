/*
 * Metadata callback for one audio item. It closes dialog 3, fills the owner's track-info fields
 * from the item and the loaded metadata, marks track info as showing, then opens dialog 2 and
 * records an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39316$17
    implements MetadataListener
{
	final Audio39316 owner;
	final AudioItem item;

	Audio39316$17(final Audio39316 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackInfoResult) {
		this.owner.removeDialog(3);
		Audio39316.access$4500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfoResult != null) {
			this.owner.trackInfoArtist = trackInfoResult.artist;
			this.owner.trackInfoAlbum = trackInfoResult.album;
			this.owner.trackInfoYear = trackInfoResult.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio39316.access$4300(this.owner);
		this.owner.showingTrackInfo = true;
		Audio39316.access$4700(this.owner);
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
