/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39275$19 implements Runnable {
    final Audio39275 outer;

    Audio39275$19(Audio39275 audio39275) {
        outer = audio39275;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
