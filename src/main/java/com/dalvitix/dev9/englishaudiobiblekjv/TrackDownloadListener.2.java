package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Passes downloaded track info on to {@link Audio39266},
 * and keeps the returned data for error codes -3 and -1.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	
	final Audio39266 owner;
	final AudioItem item;
	
	
	TrackDownloadListener(Audio39266 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	
	@Override
	public final void onDownloadError(String data, int errorCode) {
		// Other error codes are ignored, and each match replaces whatever data was kept before.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = data;
		}
	}
	
	
}
