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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
