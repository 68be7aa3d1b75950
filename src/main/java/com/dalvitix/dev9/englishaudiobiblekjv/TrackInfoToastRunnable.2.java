package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when no track info can be shown.
 */
final class TrackInfoToastRunnable implements Runnable {
	final Audio39297 activity;
	
	TrackInfoToastRunnable (Audio39297 activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
