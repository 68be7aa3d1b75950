package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {

	final Audio39294 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio39294 _audio, AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		audio.displayStreamInfo(item, info);
	}

	@Override
	public final void onError(String url, int id) {
		// Only ids -1 and -3 record the URL. Every other id is ignored.
		switch (id) {
		case -3:
		case -1:
			audio.lastBadInfoUrl = url;
			break;
		default:
			break;
		}
	}
}
