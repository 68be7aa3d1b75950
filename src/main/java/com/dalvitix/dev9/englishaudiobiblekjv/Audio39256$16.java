/*
 * Listens to one download for a captured Audio39256 and AudioItem. On completion it passes the
 * result along with the item to Audio39256.access$2900, and among status messages it stores only
 * those with the two codes kept below in downloadMessage.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39256$16
  implements Downloader.DownloadListener
{
  final Audio39256 this$0;
  final AudioItem val$a;

  Audio39256$16(Audio39256 paramAudio39256, AudioItem paramAudioItem)
  {
    this$0 = paramAudio39256;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    Audio39256.access$2900(this$0, val$a, paramDownloadResult);
  }
  
  @Override
  public final void onStatusMessage(String paramString, int paramInt)
  {
    // Only the messages for codes -3 and -1 are kept
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.downloadMessage = paramString;
    }
  }
}
