/*
 * Hands a finished track-info download for its item to processDownload; for error codes -3 and -1
 * it records the failing URL in lastBadHtml, and it ignores every other code.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

//Download listener for track information.
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final private Audio39255 audio;
	final private AudioItem item;
	TrackInfoDownloadListener(Audio39255 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
	    audio.processDownload(item, downloadResult);
	}
	@Override
	public final void onDownloadError(final String url, final int errorCode) {
		switch(errorCode) {
			case -3:
			case -1:
			    audio.lastBadHtml = url;
				return;
		}
	}
}
