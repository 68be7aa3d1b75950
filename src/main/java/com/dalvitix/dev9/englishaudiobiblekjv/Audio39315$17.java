/*
 * Handles ready metadata by removing dialog 3, filling the activity's track-info fields from the
 * item and the metadata, showing dialog 2, and logging an analytics event tagged MediaMetadata.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39315$17 implements MetadataListener {
	final Audio39315 audio;
	final AudioItem item;

	Audio39315$17(Audio39315 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataReady(TrackMetadata meta) {
		audio.removeDialog(3);
		audio.createTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// When the metadata is null, artist, album and year are blanked so that values from a
		// previous track do not show.
		if (meta != null) {
			audio.trackInfoArtist = meta.artist;
			audio.trackInfoAlbum = meta.album;
			audio.trackInfoYear = meta.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.removeTrackInfoDialog();
		audio.showDialog(2);
    	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
