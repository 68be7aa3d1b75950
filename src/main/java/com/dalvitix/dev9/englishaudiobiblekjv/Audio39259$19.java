/*
 * Removes dialog 3 from the outer Audio39259 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39259$19 implements Runnable {
    final Audio39259 outer;

    Audio39259$19(Audio39259 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
