package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39300$19 implements Runnable {

	Audio39300$19(Audio39300 audio39300) {
		owner = audio39300;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

	final Audio39300 owner;

}
