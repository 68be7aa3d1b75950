/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio39299 owner;

    TrackInfoUnavailableRunnable(Audio39299 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
