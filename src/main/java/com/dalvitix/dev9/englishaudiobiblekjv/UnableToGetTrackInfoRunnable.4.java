/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio39296 audio;

    UnableToGetTrackInfoRunnable(Audio39296 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
