package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio39308 owner;

    UnableToGetInfoTask(Audio39308 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this must run on one.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
