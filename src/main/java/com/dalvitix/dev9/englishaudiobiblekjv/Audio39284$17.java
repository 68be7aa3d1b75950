/*
 * When metadata for an item is loaded, closes dialog 3, fills the track-info fields from the item
 * and metadata, marks track info as showing and opens dialog 2. Null metadata still opens the
 * dialog, with artist, album and year blank.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

// show track info
final class Audio39284$17 implements MetadataListener
{
	final Audio39284 audio;
	final AudioItem item;

	Audio39284$17(Audio39284 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio39284.access$4500(audio);

		audio.trackInfoTitle = item.title;
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared because this info comes from media metadata.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio39284.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio39284.access$4700(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
