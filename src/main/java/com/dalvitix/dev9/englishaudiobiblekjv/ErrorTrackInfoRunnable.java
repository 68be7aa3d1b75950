/*
 * Fills the track-info fields of the given Audio39294 from the item's title and description only,
 * blanking artist, album, year and shoutcast. It then swaps dialog 3 for dialog 2 and logs an
 * asset-file-descriptor error event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class ErrorTrackInfoRunnable implements Runnable {

	final Audio39294 audio;
	final AudioItem item;
	
	ErrorTrackInfoRunnable(Audio39294 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.updateVolume();
		audio.clearMessageTimeout();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoMessage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
