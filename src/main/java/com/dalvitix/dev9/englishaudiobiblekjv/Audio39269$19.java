/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39269$19
	implements Runnable
{
	final Audio39269 activity;

	Audio39269$19(Audio39269 audio39269)
	{
		this.activity = audio39269;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
