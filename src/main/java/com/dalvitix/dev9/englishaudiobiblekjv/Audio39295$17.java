/*
 * Metadata callback for one AudioItem. It closes dialog 3, fills the activity's track-info fields
 * from the item and the loaded metadata, and then shows dialog 2.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39295$17 implements MetadataListener {
	final AudioItem item;
	final Audio39295 audio;


	Audio39295$17(Audio39295 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
	    audio.removeDialog(3);
        audio.resetDownloadProgress();
		
        audio.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are set to empty strings so the dialog shows no
        // values left over from an earlier track.
        if (trackInfo != null)
        {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are all set before the dialog is refreshed and shown, so it displays this
        // item's values.
        audio.updateTrackInfoDialog();               
        audio.showingTrackInfo = true;
        audio.setCurrentTrackInfo();
    	audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");        
	}

}
