/*
 * Passes track info for one track back to the activity, and records the failing URL when an error
 * comes back with one of two status codes.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39282$16 implements TrackInfoTask.Listener {
    final Audio39282 activity;
    final AudioItem track;

    Audio39282$16(Audio39282 audio, AudioItem item) {
        activity = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        Audio39282.access$2900(activity, track, info);
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        // Only -3 and -1 set lastInvalidUrl. Any other code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastInvalidUrl = url;
        }
    }
}
