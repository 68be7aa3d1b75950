/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39300$19 implements Runnable {

	Audio39300$19(Audio39300 audio39300) {
		owner = audio39300;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio39300 owner;

}
