/*
 * Shows track info built from the item alone, with artist, album, year and stream fields blank:
 * stops the wait, dismisses the helper, sets the message, swaps dialog 3 for dialog 2 and logs the
 * error event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFallback implements Runnable {
	final Audio39312 audio;
	final AudioItem item;
	
	TrackInfoFallback(Audio39312 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopWaitingForTrackInfo();
		audio.dismissMediaHelper();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoMessage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
