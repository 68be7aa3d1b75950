/*
 * Hands a download result for one item to Audio39313.downloadLocalAudio, and on error types -3 and
 * -1 records the base URL in lastBadHtml.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39313$16 implements Downloader.DownloadListener {
	
	final AudioItem item;
	final Audio39313 audio;
	
	Audio39313$16(Audio39313 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		audio.downloadLocalAudio(item, result);
	}

	@Override
	public final void onError(String baseUrl, int errorType) {
		if (errorType == -3 || errorType == -1) {
			audio.lastBadHtml = baseUrl;
		}
	}
	
}
