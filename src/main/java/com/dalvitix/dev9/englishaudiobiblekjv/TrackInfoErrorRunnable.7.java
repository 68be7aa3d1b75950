/*
 * Fills the owner's track-info fields for an error case, keeping only the item's title and
 * description and blanking the others. It then closes dialog 3, updates the views, shows dialog 2
 * and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	
	TrackInfoErrorRunnable(final Audio39314 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoImage();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
	
	// declare a final field
	private final Audio39314 owner;
}
