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
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio39302 activity;
}
