/*
 * Passes track-info task results for one item to its owner: success shows the info, and two error
 * codes record the failing URL.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class StreamTrackInfoListener implements TrackInfoTask.Listener {
	private final Audio39303 owner;
	private final AudioItem mItem;

	StreamTrackInfoListener(Audio39303 owner, AudioItem item) {
		this.owner = owner;
		mItem = item;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(mItem, shoutcastInfo);
	}
	
	@Override
	@SuppressWarnings("synthetic-access")
	public final void onError(String url, int errorCode) {
		// Any other error code is ignored and leaves lastBadHtml unchanged.
		if (errorCode != -3 && errorCode != -1)
			return;

		owner.lastBadHtml = url;
	}
}
