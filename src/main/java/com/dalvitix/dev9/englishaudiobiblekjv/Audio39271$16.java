package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39271$16
        implements TrackInfoTask.Listener {
    final Audio39271 audio;
    final AudioItem item;

    Audio39271$16(Audio39271 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(ShoutcastInfo result) {
        audio.handleDownloadResult(item, result);
    }

    @Override
    final public void onError(String url, int code) {
        // Only these two codes store the URL in lastBadHtml; other errors are ignored here.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
