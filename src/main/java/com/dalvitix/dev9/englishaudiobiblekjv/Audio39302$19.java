/*
 * Runnable that closes dialog 3 and tells the user in a long toast that track info could not be
 * obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39302$19
	implements Runnable
{

	Audio39302$19(Audio39302 audio39302)
	{
		activity = audio39302;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio39302 activity;
}
