package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio39276 owner;

    TrackInfoErrorToast(Audio39276 trackListActivity) {
        this.owner = trackListActivity;
    }

    /**
     * Removes dialog 3 only; the track info fields and showingTrackInfo are left unchanged.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
