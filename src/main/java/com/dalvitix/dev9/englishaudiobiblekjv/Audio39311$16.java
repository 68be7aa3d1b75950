/*
 * Listens for one item's track-info request: a result goes to the activity's showTrackInfo, and
 * for error types -3 and -1 the failing URL is kept in the activity's lastInvalidTrackUrl.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39311$16 implements TrackInfoTask.Listener {
	final Audio39311 activity;
	final AudioItem item;

	Audio39311$16(Audio39311 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorType) {
		if (errorType == -3
			|| errorType == -1) {
			activity.lastInvalidTrackUrl = url;
		}
	}
}
