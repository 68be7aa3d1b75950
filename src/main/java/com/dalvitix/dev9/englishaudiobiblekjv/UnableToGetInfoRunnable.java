package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports in a long toast that track info could not be fetched.
 */
final class UnableToGetInfoRunnable implements Runnable {

    final Audio39257 owner;

    UnableToGetInfoRunnable(Audio39257 theOwner) {
        owner = theOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
