package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a Toast.
 */
final class Audio39268$19 implements Runnable {
    final Audio39268 owner;

    Audio39268$19(Audio39268 audio39268) {
        owner = audio39268;
    }

    /**
     * Dismisses dialog 3 and shows a Toast.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay over the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
