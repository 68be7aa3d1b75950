package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39262$16 implements TrackInfoTask.Listener {

    Audio39262$16(Audio39262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastInvalidHtml. Every other code leaves it
        // unchanged.
        if ((code == -3) || (code == -1)) {
            audio.lastInvalidHtml = url;
        }
    }

    final AudioItem item;
    final Audio39262 audio;
}
