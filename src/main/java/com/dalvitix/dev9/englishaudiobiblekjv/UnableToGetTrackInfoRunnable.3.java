/*
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable, without changing any
 * track-info fields.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio39294 audio;
	
	UnableToGetTrackInfoRunnable(Audio39294 _audio) {
		audio = _audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
