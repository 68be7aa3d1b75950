/*
 * When metadata for an item finishes loading, fills the Audio39312 track-info fields from the item
 * and the metadata (blank strings if it is null), resets the scroll, clears the task and pending
 * item, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class MetadataLoadListener implements MetadataListener {
	final Audio39312 audio;
	final AudioItem item;
	
	MetadataLoadListener(Audio39312 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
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
