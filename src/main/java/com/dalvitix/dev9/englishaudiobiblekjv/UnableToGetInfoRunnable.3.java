package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	UnableToGetInfoRunnable(final Audio39314 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and only a toast is shown; the track info dialog is not opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	// declare a final field
	private final Audio39314 owner;
}
