package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Dismisses dialog 3 without showing track info. Duration 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audio39304 audio;

	TrackInfoErrorToast(Audio39304 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
