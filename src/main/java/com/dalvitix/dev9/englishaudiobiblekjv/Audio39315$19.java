/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39315$19 implements Runnable {
	final Audio39315 audio;

	Audio39315$19(Audio39315 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
