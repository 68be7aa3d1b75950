/*
 * Passes stream info from a StreamInfoTask download to an Audio39263 activity for one AudioItem.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Audio39263 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio39263 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		activity.showShoutcastInfo(item, info);
	}

	@Override
	public final void onError(String htmlText, int errorType) {
		// Only error types -3 and -1 keep the HTML text; other errors leave lastBadHtml unchanged.
		if ((errorType == -3) || (errorType == -1))
			activity.lastBadHtml = htmlText;
	}
}
