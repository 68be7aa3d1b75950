/*
 * Callback that receives metadata for one captured AudioItem, fills the Audio39256 track-info
 * fields and shows dialog 2 after removing dialog 3. Title and description always come from the
 * item. Artist, album and genre come from the metadata, or are empty strings when it is null, and
 * the comment is always cleared. showingTrackInfo is set before access$4700 and showDialog(2), and
 * the analytics event is logged last.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39256$17
  implements MetadataListener
{
  final Audio39256 this$0;
  final AudioItem val$a;

  Audio39256$17(Audio39256 paramAudio39256, AudioItem paramAudioItem)
  {
    this$0 = paramAudio39256;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onMetadataRetrieved(TrackMetadata paramTrackMetadata)
  {
    this$0.removeDialog(3);
    Audio39256.access$4500(this$0);
    this$0.trackInfoTitle = val$a.title;
    if (paramTrackMetadata != null)
    {
      this$0.trackInfoArtist = paramTrackMetadata.artist;
      this$0.trackInfoAlbum = paramTrackMetadata.album;
      this$0.trackInfoGenre = paramTrackMetadata.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = val$a.description;
    Audio39256.access$4300(this$0);
    this$0.showingTrackInfo = true;
    Audio39256.access$4700(this$0);
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
