package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio39278 activity;
	
	TrackInfoErrorToast(Audio39278 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so it is not left open.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
