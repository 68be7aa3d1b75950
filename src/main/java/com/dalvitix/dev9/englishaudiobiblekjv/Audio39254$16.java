/*
 * Listens to one download for a given AudioItem. It hands the finished result back to the owning
 * Audio39254 through access$2900 and, only for status codes -3 and -1, stores the reported text in
 * lastBadHtml.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39254$16
    implements Downloader.DownloadListener
{

    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        Audio39254.access$2900(this$0, item, result);
    }

    @Override
    public final void onDownloadStatus(String newBadHtml, int code)
    {
        if (code == -3 || code == -1)
        {
            this$0.lastBadHtml = newBadHtml;
        }
    }

    final Audio39254 this$0;

    Audio39254$16(Audio39254 audio, AudioItem audioItem)
    {
        this$0 = audio;
        item = audioItem;
    }

    final AudioItem item;
}
