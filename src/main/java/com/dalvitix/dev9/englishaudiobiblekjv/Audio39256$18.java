/*
 * Runnable that shows track info for one captured AudioItem from its title and description alone,
 * with every other field empty, after removing dialog 3. Unlike the metadata callback, it calls
 * access$4700 before the fields are filled. It logs the event under the AssetFileDescriptor error
 * label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39256$18
  implements Runnable
{
  final Audio39256 this$0;
  final AudioItem val$a;

  Audio39256$18(Audio39256 paramAudio39256, AudioItem paramAudioItem)
  {
    this$0 = paramAudio39256;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio39256.access$4500(this$0);
    Audio39256.access$4700(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = val$a.description;
    Audio39256.access$4300(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
