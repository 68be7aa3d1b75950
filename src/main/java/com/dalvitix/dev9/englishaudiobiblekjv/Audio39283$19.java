/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39283$19 implements Runnable {
	final Audio39283 outer;

	Audio39283$19(Audio39283 audio39283) {
		super();
		outer = audio39283;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
