/*
 * Closes dialog 3 and tells the user with a long toast that track info could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

// unable to get track info
final class Audio39284$19 implements Runnable
{
	final Audio39284 audio;

	Audio39284$19(Audio39284 audio)
	{
		this.audio = audio;
	}
			
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();	
	}
}
