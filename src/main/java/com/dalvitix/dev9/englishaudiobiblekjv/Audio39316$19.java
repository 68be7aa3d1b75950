/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained, using the owner as the toast's context.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39316$19 implements Runnable
{
	final Audio39316 owner;

	Audio39316$19(final Audio39316 owner)
	{
		this.owner = owner;
	}

	@Override public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
