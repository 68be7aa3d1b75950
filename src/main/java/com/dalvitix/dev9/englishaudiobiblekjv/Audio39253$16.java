package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download callbacks for a single item, forwarded to the outer instance.
 */
final class Audio39253$16 implements TrackInfoTask.Listener
{
    final Audio39253 outer;
    final AudioItem item;

    Audio39253$16(final Audio39253 audio39253, final AudioItem item)
    {
        this.outer = audio39253;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo result)
    {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String url, final int errorCode)
    {
        // Only codes -3 and -1 store the URL on the outer instance; other error codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this.outer.lastBadPage = url;
        }
    }
}
