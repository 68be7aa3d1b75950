package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoMetadataListener implements MetadataListener {
	final AudioItem item;
	final Audio39304 audio;

	TrackInfoMetadataListener(Audio39304 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. The track info fields are filled and
		// refreshed first.
		audio.removeDialog(3);
		audio.clearTrackInfoLoading();

		audio.trackInfoTitle = item.title;

		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			// Null metadata falls back to empty strings, so refreshTrackInfo never receives null
			// artist, album or year.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;

		audio.finishTrackInfoLoad();

		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
