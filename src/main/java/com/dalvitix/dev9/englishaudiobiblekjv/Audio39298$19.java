/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39298$19 implements Runnable {
    final Audio39298 audio;

    Audio39298$19(Audio39298 audio39298) {
        audio = audio39298;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
