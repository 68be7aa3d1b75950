package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Forwards download text and results for one item to its Audio39297 activity.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    
	final Audio39297 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener (Audio39297 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadStatus(String html, int numBytes) {
		// Keep the text for the two error codes
		if (numBytes == -3 || numBytes == -1)
			activity.lastValidatedHtml = html;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		// The result is handed on together with the item this listener was built for.
		Audio39297.access$2900(activity, item, result);
	}
}
