/*
 * Passes track-info results for one audio item to Audio39298 and displays them on success. On
 * error it records the URL, but only for codes -3 and -1.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39298$16 implements TrackInfoTask.Listener {
    final Audio39298 audio;
    final AudioItem item;

    Audio39298$16(Audio39298 audio39298, AudioItem audioitem) {
        audio = audio39298;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo downloadresult) {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            audio.lastTrackInfoUrl = url;
        }
    }
}
