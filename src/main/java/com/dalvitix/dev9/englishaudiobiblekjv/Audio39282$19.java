package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39282$19 implements Runnable {
    final Audio39282 activity;

    Audio39282$19(Audio39282 audio) {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Only a toast is shown here, with no dialog.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
