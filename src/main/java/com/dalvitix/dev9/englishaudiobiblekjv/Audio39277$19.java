package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio39277$19
implements Runnable
{
    final Audio39277 this$0;

    Audio39277$19(Audio39277 activity)
    {
        this.this$0 = activity;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
