/*
 * Closes dialog 3 and shows a long toast saying the track info couldn't be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39277$19
implements Runnable
{
    final Audio39277 activity;

    Audio39277$19(Audio39277 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
