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
    // The duration value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
