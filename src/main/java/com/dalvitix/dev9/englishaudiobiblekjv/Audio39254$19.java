/*
 * Closes dialog 3 on the owning activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39254$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio39254 activity;

    Audio39254$19(Audio39254 audio)
    {
        activity = audio;
    }
}
