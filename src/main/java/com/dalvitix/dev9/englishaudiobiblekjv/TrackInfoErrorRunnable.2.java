/*
 * Resets the owner's track-info state and shows dialog 2 with only the item's title and
 * description and blank metadata fields, then logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows the track info dialog without metadata.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio39266 owner;
	final AudioItem item;
	
	
	TrackInfoErrorRunnable(Audio39266 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is assigned so the views show this item's values rather than
		// earlier ones.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
