/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39258$19 implements Runnable {
    final Audio39258 owner;

    Audio39258$19(Audio39258 audio39258) {
        owner = audio39258;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
