/*
 * Download callback: a successful download passes the result and the captured item to
 * Audio39310.showTrackInfo, while error code -3 or -1 stores the failing URL in the activity's
 * lastInvalidUrl and any other code is ignored.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39310$16
    implements Downloader.DownloadListener
{

    final Audio39310 activity;
    final AudioItem item;

    Audio39310$16(Audio39310 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult)
    {
        Audio39310.showTrackInfo(activity, item, downloadResult);
    }

    @Override
    public final void onDownloadError(String url, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            activity.lastInvalidUrl = url;
    }
}
