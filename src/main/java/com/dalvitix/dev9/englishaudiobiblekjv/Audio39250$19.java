/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39250$19 implements Runnable {
    final Audio39250 this$0;

    Audio39250$19(Audio39250 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
