/*
 * Passes the result of a track info lookup for one item to the activity, and on error codes -3 or
 * -1 records the failing URL.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39270$16 implements TrackInfoTask.Listener {
    final Audio39270 activity;
    final AudioItem item;

    Audio39270$16(Audio39270 audio,final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        // The item is the one captured when this listener was created.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml; other errors are ignored.
        if (code == -3) {
            this.activity.lastBadHtml = url;
        } else if (code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
