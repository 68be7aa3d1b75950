/*
 * Handles the result of a stream-info download for one track: on success the info goes to the
 * owner to be shown, and error codes -1 and -3 record the failed url on the owner.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Audio39281 owner;
	final AudioItem item;
	TrackInfoDownloadListener(Audio39281 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onDownloadComplete(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	@Override
	public final void onDownloadError(String url, int errorCode) {
		// remember the url that failed with these error codes
		if ((-3 == errorCode) || (-1 == errorCode))
			owner.lastInvalidUrl = url;
	}
}
