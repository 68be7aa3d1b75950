package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39262$19 implements Runnable {

    Audio39262$19(Audio39262 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio39262 audio;
}
