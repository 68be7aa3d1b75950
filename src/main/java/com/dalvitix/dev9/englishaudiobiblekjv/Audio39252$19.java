/*
 * Closes the track info loading dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39252$19 implements Runnable {
	final Audio39252 owner;
	Audio39252$19(final Audio39252 owner) {
		this.owner = owner;
	}
    @Override
    public final void run() {
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
