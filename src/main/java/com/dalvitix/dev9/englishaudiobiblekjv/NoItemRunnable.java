package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/** Audio39249: dialog 3 opened with no pending item; it is closed with a message. */
final class NoItemRunnable implements Runnable {
	final Audio39249 activity;

	NoItemRunnable(Audio39249 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
