/*
 * Error-path task that closes the loading dialog and resets and redraws the owner's track view. It
 * then fills only the title and description, loads the art, and opens the track info dialog once
 * trackInfoReady is set.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39252$18 implements Runnable {
	final AudioItem item;
	final Audio39252 owner;
	Audio39252$18(final Audio39252 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void run() {
		owner.removeDialog(3);
		Audio39252.resetTrackInfo(owner);
		Audio39252.refreshTrackView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio39252.loadTrackArt(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
