/*
 * Copies artist, album and year from the metadata into the Audio39294 track-info fields, or empty
 * strings when the metadata is null. Title and description always come from the item, then dialog
 * 3 is swapped for dialog 2.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackMetadataListener implements MetadataListener {

	final Audio39294 audio;
	final AudioItem item;

	TrackMetadataListener(Audio39294 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.updateVolume();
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
		audio.updateTrackInfoMessage();
		audio.showingTrackInfo = true;
		audio.clearMessageTimeout();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
