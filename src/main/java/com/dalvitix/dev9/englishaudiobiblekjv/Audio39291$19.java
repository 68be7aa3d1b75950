package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39291$19 implements Runnable {
    final Audio39291 owner;

    Audio39291$19(final Audio39291 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first so the toast is not
        // hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
