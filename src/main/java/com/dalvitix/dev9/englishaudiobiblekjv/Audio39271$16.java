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
    final public void onError(String errMsg, int errCode) {
        // Only these two codes store the message in lastBadHtml; other errors are ignored here.
        if (errCode == -3 || errCode == -1) {
            audio.lastBadHtml = errMsg;
        }
    }
}
