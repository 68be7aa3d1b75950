/*
 * Removes dialog 3 from the activity and shows a long toast saying that the track info could not
 * be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39305$19
    implements Runnable
{

    final Audio39305 audio;

    Audio39305$19(Audio39305 audio39305)
    {
        audio = audio39305;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
