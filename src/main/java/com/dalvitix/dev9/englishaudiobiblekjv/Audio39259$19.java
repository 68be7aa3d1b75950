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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
