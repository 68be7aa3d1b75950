/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39273$19 implements Runnable {

	Audio39273$19(final Audio39273 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio39273 outer;
}
