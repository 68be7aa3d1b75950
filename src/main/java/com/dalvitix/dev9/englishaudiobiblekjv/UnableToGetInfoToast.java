/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
	final Audio39312 audio;
	
	UnableToGetInfoToast(Audio39312 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
