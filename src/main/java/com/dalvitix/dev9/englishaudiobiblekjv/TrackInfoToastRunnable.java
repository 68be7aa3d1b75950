package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info is unavailable.
 */
final class TrackInfoToastRunnable implements Runnable {
	
	final Audio39266 owner;
	
	
	TrackInfoToastRunnable(Audio39266 owner) {
		this.owner = owner;
	}
	
	
	@Override
	public final void run() {
		// Only dialog 3 is removed, and no track info dialog is opened; the toast is all the user
		// sees.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
