package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Unlike TrackInfoErrorRunnable, no track info dialog is shown, only a toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    private final Audio39255 audio;
    UnableToGetTrackInfoRunnable(Audio39255 audio) {this.audio = audio;}
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
