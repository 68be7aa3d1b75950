package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39269$19
	implements Runnable
{
	final Audio39269 this$0;

	Audio39269$19(Audio39269 audio39269)
	{
		this.this$0 = audio39269;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 without opening the track info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
