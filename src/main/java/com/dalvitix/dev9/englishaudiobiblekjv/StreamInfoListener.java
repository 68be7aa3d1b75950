/*
 * Passes stream info for the item to Audio39296.showTrackInfo. On error codes -3 or -1 it stores
 * the URL in lastBadHtml, and other codes are ignored.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class StreamInfoListener implements TrackInfoTask.Listener {
    final Audio39296 audio;
    final AudioItem item;

    StreamInfoListener(Audio39296 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String urlString, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = urlString;
        }
    }
}
