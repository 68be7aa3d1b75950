/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39287$19 implements Runnable {
    final Audio39287 activity;

    Audio39287$19(Audio39287 audio39287)
    {
        this.activity = audio39287;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
