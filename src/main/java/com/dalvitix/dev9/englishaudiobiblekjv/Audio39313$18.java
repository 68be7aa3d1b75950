/*
 * Shows track info built only from the item's title and description. It closes dialog 3 and the
 * retrieving dialog, blanks the artist, album, year and shoutcast fields, shows dialog 2 and logs
 * an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39313$18 implements Runnable {
	
	final AudioItem item;
	final Audio39313 audio;
	
	Audio39313$18(Audio39313 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissProgressRetrievingDialog();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.showTrackInformation();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
