/*
 * After metadata loads, clears the pending task and item and closes dialog 3. It fills
 * Audio39313's track-info fields from the item and the metadata, blank when the metadata is null,
 * resets the scroll, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39313$17 implements MetadataListener {
	
	final AudioItem item;
	final Audio39313 audio;
	
	Audio39313$17(Audio39313 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
