/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained, leaving the
 * info fields unchanged.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39289$19 implements 
Runnable {		
	final Audio39289 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio39289$19(final Audio39289 this$0){
		
        this.this$0 = this$0;
	}
}
