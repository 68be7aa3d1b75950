package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Passes a finished download for this item to Audio39310.showTrackInfo.
 */
final class Audio39310$16
    implements Downloader.DownloadListener
{

    final Audio39310 activity;
    final AudioItem item;

    Audio39310$16(Audio39310 audio39310, AudioItem audioitem)
    {
        activity = audio39310;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audio39310.showTrackInfo(activity, item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL. Other codes leave lastInvalidUrl as it was.
        if (i == -3 || i == -1)
            activity.lastInvalidUrl = s;
    }
}
