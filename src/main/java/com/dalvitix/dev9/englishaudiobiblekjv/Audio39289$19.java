package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead of the track info dialog.
 */
final class Audio39289$19 implements 
Runnable {		
	final Audio39289 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio39289$19(final Audio39289 this$0){
		
        this.this$0 = this$0;
	}
}
