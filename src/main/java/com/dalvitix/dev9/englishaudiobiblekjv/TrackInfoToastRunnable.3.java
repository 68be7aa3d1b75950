package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast. Toast.show needs a Looper thread, so this must run on one.
 */
final class TrackInfoToastRunnable implements Runnable {

    final Audio39307 owner;
    TrackInfoToastRunnable(Audio39307 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
