/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39265$19
implements Runnable {
    final /* synthetic */ Audio39265 outer;

    Audio39265$19(Audio39265 audio39265) {
        this.outer = audio39265;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The track-info dialog is not shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
