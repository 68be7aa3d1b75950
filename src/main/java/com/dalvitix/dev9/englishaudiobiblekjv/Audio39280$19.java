/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; it sets no track
 * fields and does not open dialog 2.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39280$19 implements Runnable {
   final Audio39280 audio;

   Audio39280$19(Audio39280 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
