package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39254$19
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed and a toast is shown instead of any track info dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio39254 this$0;

    Audio39254$19(Audio39254 audio)
    {
        this$0 = audio;
    }
}
