/*
 * Fallback Runnable that shows track info from only the item's title and description. It clears
 * artist, album, year and the Shoutcast field, then displays dialog 2 and reports the event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39295$18 implements Runnable {
	final AudioItem item;
	final Audio39295 audio;


	Audio39295$18(Audio39295 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run() {
	    audio.removeDialog(3);
        audio.resetDownloadProgress();
		
        // Here setCurrentTrackInfo runs before the fields are filled, unlike in the metadata
        // callback.
        audio.setCurrentTrackInfo();     
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDialog();               
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
