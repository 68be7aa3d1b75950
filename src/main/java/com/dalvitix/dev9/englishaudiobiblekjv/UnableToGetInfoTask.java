package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

	/**
	 * Closes dialog 3 and shows a long toast. No track-info dialog is shown.
	 */
	final class UnableToGetInfoTask
		implements Runnable
	{
		UnableToGetInfoTask(Audio39251 owner)
		{
			this.owner = owner;
		}
		private final Audio39251 owner;
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(
					owner
					, R.string.unable_to_get_track_info
					, Toast.LENGTH_LONG).show();
		}
	}
