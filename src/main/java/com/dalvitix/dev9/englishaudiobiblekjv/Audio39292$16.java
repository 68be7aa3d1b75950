package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download listener for one AudioItem; a successful result goes to Audio39292.loadTrackInfo along
 * with the item.
 */
final class Audio39292$16 implements TrackInfoTask.Listener {
    final Audio39292 owner;

    final AudioItem item;

    Audio39292$16(Audio39292 audiovar, AudioItem audioitem) {
        super();
        owner = audiovar;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        owner.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the url in lastBad7Html; other failures are ignored.
        if (status == -3 || status == -1) owner.lastBad7Html = url;
    }
}
