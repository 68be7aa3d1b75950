/*
 * Removes dialog id 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39271$19 implements Runnable {
    final Audio39271 audio;

    Audio39271$19(Audio39271 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
