package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39292$19 implements Runnable {
   Audio39292$19(Audio39292 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed and no track info is shown.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio39292 owner;
}
