/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using this$0 as its context.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.widget.Toast;

final class Audio39256$19
  implements Runnable
{
  final Audio39256 this$0;

  Audio39256$19(Audio39256 paramAudio39256)
  {
    this$0 = paramAudio39256;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
