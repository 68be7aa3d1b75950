package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Audio39249's listener for the stream statistics of one item: the result goes to showTrackInfo,
 * and a uri whose 7.html failed (-1) or was not a statistics page (-3) is kept in lastBadPage.
 */
final class StreamInfoCallback implements TrackInfoTask.Listener {
	final Audio39249 activity;
	final AudioItem item;

	StreamInfoCallback(Audio39249 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public void onError(String url, int code) {
		if (code == -3 || code == -1)
			activity.lastBadPage = url;
	}
}
