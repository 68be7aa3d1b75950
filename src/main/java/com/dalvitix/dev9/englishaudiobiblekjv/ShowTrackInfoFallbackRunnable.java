package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows only the title and description, with all other fields empty, when neither stream info nor
 * metadata is available.
 */
final class ShowTrackInfoFallbackRunnable implements Runnable {
	final Audio39281 owner;
	final AudioItem item;
	ShowTrackInfoFallbackRunnable(Audio39281 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// close the loading dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here the refresh runs before the fields and showingTrackInfo are set, so it sees the
		// reset state.
		owner.refreshTrackInfoState();
		
		// set all the metadata for show track info (only have a title without streaminfo or metadata info)
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// update the view and show the alert!
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
