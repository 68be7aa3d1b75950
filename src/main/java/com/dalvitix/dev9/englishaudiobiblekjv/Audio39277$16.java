package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download callback bound to one activity and audio item; completion is handed to
 * Audio39277.handleDownloadResult.
 */
final class Audio39277$16
implements Downloader.DownloadListener
{
    final Audio39277 this$0;
    final AudioItem val$audio;

    Audio39277$16(Audio39277 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$audio = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult)
    {
        Audio39277.handleDownloadResult(
                this.this$0, this.val$audio, downloadResult);
    }

    @Override
    public final void onDownloadError(String message, int result)
    {
        // Only result codes -3 and -1 keep the message for the activity; other errors are dropped
        // here.
        if (result == -3 || result == -1)
        {
            this.this$0.downloadErrorMessage = message;
        }
    }
}
