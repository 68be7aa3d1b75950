/*
 * Runnable that removes a dialog and shows a toast saying the track info could not be retrieved.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39293$19 implements java.lang.Runnable {
    final Audio39293 audio;

    Audio39293$19(final Audio39293 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string
            .unable_to_get_track_info, 1).show();
    }

}
