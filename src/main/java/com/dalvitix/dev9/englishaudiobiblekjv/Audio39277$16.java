package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download callback bound to one activity and audio item; completion is handed to
 * Audio39277.handleDownloadResult.
 */
final class Audio39277$16
implements TrackInfoTask.Listener
{
    final Audio39277 activity;
    final AudioItem item;

    Audio39277$16(Audio39277 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo downloadResult)
    {
        Audio39277.handleDownloadResult(
                this.activity, this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL for the activity; other errors are dropped
        // here.
        if (code == -3 || code == -1)
        {
            this.activity.lastBadUrl = url;
        }
    }
}
