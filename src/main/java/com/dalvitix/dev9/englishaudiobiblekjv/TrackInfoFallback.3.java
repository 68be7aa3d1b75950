package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other field to an
 * empty string.
 */
final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio39304 audio;

	TrackInfoFallback(Audio39304 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoLoading();
		audio.finishTrackInfoLoad();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
