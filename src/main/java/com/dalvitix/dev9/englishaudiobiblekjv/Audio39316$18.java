/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and description. It
 * always empties the artist, album, year and shoutcast fields and records an analytics event with
 * an error label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39316$18
implements Runnable
{
	final Audio39316 owner;
	final AudioItem item;

	Audio39316$18(final Audio39316 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio39316.access$4500(this.owner);
		Audio39316.access$4700(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio39316.access$4300(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
