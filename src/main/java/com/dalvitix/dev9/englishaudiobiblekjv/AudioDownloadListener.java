/*
 * Receives track-info lookup results for one item and forwards them to the given Audio39312
 * object: info is shown, and on certain errors the url is recorded.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class AudioDownloadListener implements TrackInfoTask.Listener {
	final Audio39312 audio;
	final AudioItem item;
	
	AudioDownloadListener(Audio39312 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorState) {
		// Only error states -3 and -1 keep the url.
		if (errorState == -3 || errorState == -1) {
			audio.lastHtml = url;
		}
	}
}
