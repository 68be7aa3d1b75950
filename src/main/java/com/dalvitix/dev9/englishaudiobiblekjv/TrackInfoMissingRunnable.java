package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {
	private final Audio39303 owner;

	TrackInfoMissingRunnable(Audio39303 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
