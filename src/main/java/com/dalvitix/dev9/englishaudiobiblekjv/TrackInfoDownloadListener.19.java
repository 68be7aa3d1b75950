package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements DownloadAgent.DownloadListener {
	final AudioItem item;
	
	TrackInfoDownloadListener(final Audio39314 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadFailed(String url, int status) {
		// Only statuses -3 and -1 keep the URL in owner.lastInfoUrl; every other failure is
		// dropped silently.
		switch (status) {
		case -3:
		case -1:
			// save this URL for later
			owner.lastInfoUrl = url;
			break;
		default:
			break;
		}
	}

	// declare a final field
	private final Audio39314 owner;
}
