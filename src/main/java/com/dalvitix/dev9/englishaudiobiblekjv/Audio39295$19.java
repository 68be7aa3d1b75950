/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39295$19 implements Runnable {
	final Audio39295 audio;


	Audio39295$19(Audio39295 audio) {
		this.audio = audio;
	}


	@Override
	public final void run() {
	    audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
