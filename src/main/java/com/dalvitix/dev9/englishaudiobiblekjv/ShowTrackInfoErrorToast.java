package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that the track info is unavailable.
 */
final class ShowTrackInfoErrorToast implements Runnable {
    final Audio39267 owner;

    ShowTrackInfoErrorToast(final Audio39267 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast needs a thread with a Looper, and owner serves as the Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
