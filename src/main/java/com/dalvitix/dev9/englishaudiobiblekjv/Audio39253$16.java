package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download callbacks for a single item, forwarded to the outer instance.
 */
final class Audio39253$16 implements Downloader.DownloadListener
{
    final Audio39253 outer;
    final AudioItem item;

    Audio39253$16(final Audio39253 audio39253, final AudioItem item)
    {
        this.outer = audio39253;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result)
    {
        Audio39253.access$2900(this.outer, this.item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode)
    {
        // Only codes -3 and -1 store the message on the outer instance; other error codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this.outer.downloadErrorMessage = errorMessage;
        }
    }
}
