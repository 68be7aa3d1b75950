/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast saying the track
 * information could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
    final Audio39274 activity;

    TrackInfoUnavailable(Audio39274 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
