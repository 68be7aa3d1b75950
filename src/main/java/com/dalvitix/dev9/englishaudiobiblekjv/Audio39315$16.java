package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39315$16 implements TrackInfoTask.Listener {
	final Audio39315 audio;
	final AudioItem item;

	Audio39315$16(Audio39315 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int status) {
		// Only statuses -3 and -1 keep the message in lastBadHtml; other error statuses are
		// ignored.
		switch (status) {
		case -3:
		case -1:
			// Remember the URL for these error statuses
			audio.lastBadHtml = message;
			break;
		}
	}
}
