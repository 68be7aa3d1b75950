/*
 * Reports a failed track-info request on the owning screen with a long toast.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39306$19 implements Runnable {
    Audio39306$19(final Audio39306 audio39306) {
        owner = audio39306;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and shows only a toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio39306 owner;
}
