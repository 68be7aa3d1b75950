package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39292$19 implements Runnable {
   Audio39292$19(Audio39292 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed and no track info is shown.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio39292 owner;
}
