/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio39286 activity;

    TrackInfoErrorToast(Audio39286 activity) { this.activity = activity; }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
