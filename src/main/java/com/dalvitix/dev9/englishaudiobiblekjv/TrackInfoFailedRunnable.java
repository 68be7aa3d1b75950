/*
 * Shows fallback track info on the owner when fetching fails. It clears the pending task and item
 * and uses the item's own title and description, with blank tag fields and scroll reset.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFailedRunnable implements Runnable {
	private final Audio39303 owner;
	private final AudioItem mItem;
	
	TrackInfoFailedRunnable(Audio39303 owner, AudioItem item) {
		this.owner = owner;
		mItem = item;
	}
	
	@Override
	@SuppressWarnings("synthetic-access")
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, so only one of the two is up at a time.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = mItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = mItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
