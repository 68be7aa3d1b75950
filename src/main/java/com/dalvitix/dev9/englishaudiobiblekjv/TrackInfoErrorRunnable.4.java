package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio39281 owner;
	TrackInfoErrorRunnable(Audio39281 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// close the loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
