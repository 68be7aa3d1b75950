package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download callbacks for one track-info request on the item captured at creation.
 */
final class Audio39260$16 implements TrackInfoTask.Listener {
    final Audio39260 activity;
    final AudioItem item;

    Audio39260$16(Audio39260 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        this.activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two error codes record the URL. Every other code is ignored here.
        if ((-3 == code) || (-1 == code)) {
            this.activity.lastBadUrl = url;
        }
    }
}
