/*
 * Receives the result of a track-info lookup for one item: a result is passed to the outer
 * activity's showTrackInfo, and an error records the URL as lastCheckedUrl only for codes -3 and
 * -1.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39275$16 implements TrackInfoTask.Listener {
    final Audio39275 outer;
    final AudioItem item;

    Audio39275$16(Audio39275 audio39275, AudioItem audioItem) {
        outer = audio39275;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo downloadresult) {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other error code is ignored.
        if (code == -3 || code == -1) {
            outer.lastCheckedUrl = url;
        }
    }
}
