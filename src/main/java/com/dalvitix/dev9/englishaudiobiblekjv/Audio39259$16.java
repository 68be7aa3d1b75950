package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Forwards download results for one AudioItem to Audio39259.
 */
final class Audio39259$16 implements TrackInfoTask.Listener {
    final Audio39259 outer;
    final AudioItem item;

    Audio39259$16(final Audio39259 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo downloadResult) {
        Audio39259.access$2900(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes record the URL in lastBadHtml. All other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
