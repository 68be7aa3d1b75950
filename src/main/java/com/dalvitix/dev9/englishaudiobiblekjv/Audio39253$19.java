/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, instead of
 * opening dialog 2.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39253$19 implements Runnable
{
    final Audio39253 outer;

    Audio39253$19(final Audio39253 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
