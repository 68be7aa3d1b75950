/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained, leaving the
 * pending task and item as they are.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39270$19 implements Runnable {
    final Audio39270 activity;

    Audio39270$19(Audio39270 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
