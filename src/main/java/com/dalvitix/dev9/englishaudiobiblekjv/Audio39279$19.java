/*
 * Runs when track info cannot be fetched. It removes the loading dialog and shows a long toast
 * saying so.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39279$19 implements Runnable
{
	final Audio39279 audio;

	Audio39279$19(Audio39279 audio)
	{
		this.audio = audio;
	}

	@Override
    public final void run()
    {
        // Clear loading indicator.
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
