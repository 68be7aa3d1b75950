/*
 * Callback made for one AudioItem that returns a track-info lookup to its Audio39265 instance: a
 * result is passed with the captured item to showTrackInfo, and errors go to onError.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39265$16
implements TrackInfoTask.Listener {
    final /* synthetic */ Audio39265 outer;
    final /* synthetic */ AudioItem item;

    /**
     * Captures the item so that the result is shown for the item that was asked about, even if the
     * selection changes later.
     */
    Audio39265$16(Audio39265 audio39265, AudioItem audioItem) {
        this.outer = audio39265;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo downloadResult) {
        this.outer.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBad7Html = url;
        }
    }
}
