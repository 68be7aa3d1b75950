/*
 * Download listener for one audio item: when the download finishes, it hands the item and the
 * result to showTrackInfo on the Audio39305 activity.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39305$16
    implements Downloader.DownloadListener
{

    Audio39305$16(Audio39305 audio39305, AudioItem audioitem)
    {
        audio = audio39305;
        item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult)
    {
        audio.showTrackInfo(item, downloadresult);
    }

    final Audio39305 audio;
    final AudioItem item;

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBad7Html; all other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBad7Html = s;
    }
}
