/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39260$19 implements Runnable {
    final Audio39260 this$0;

    Audio39260$19(Audio39260 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
