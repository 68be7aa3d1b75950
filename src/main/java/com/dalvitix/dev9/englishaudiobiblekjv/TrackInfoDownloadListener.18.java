package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows track info from a finished download.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio39311 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio39311 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int errorType) {
		// Only these two error types record the URL. Any other error leaves lastInvalidTrackUrl as
		// it was.
		if (errorType == -3
			|| errorType == -1) {
			activity.lastInvalidTrackUrl = url;
		}
	}
}
