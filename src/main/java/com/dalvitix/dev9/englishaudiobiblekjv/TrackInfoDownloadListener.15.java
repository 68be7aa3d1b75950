package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio39304 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio39304 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		audio.loadTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String error, int type) {
		// Only error types -3 and -1 record the error text as lastBadInfoUrl. Every other type is
		// ignored.
		if (type == -3 || type == -1) {
			audio.lastBadInfoUrl = error;
		}
	}
}
