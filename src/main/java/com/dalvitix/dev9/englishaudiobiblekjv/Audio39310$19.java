/*
 * Failure handler that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string in place of any track info.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39310$19
    implements Runnable
{

    final Audio39310 activity;

    Audio39310$19(Audio39310 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
