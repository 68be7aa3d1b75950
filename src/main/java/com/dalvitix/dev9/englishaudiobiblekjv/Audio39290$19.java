/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39290$19 implements Runnable {
    final /* synthetic */ Audio39290 this$0;

    Audio39290$19(final Audio39290 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
