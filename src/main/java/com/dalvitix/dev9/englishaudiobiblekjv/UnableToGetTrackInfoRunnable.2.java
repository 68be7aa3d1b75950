package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead; no track info dialog is opened.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio39272 owner;

    UnableToGetTrackInfoRunnable(Audio39272 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
