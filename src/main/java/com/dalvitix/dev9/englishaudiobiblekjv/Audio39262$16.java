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
    public final void onError(String htmlText, int statusCode) {
        // Only codes -3 and -1 keep the page text in lastInvalidHtml. Every other code leaves it
        // unchanged.
        if ((statusCode == -3) || (statusCode == -1)) {
            audio.lastInvalidHtml = htmlText;
        }
    }

    final AudioItem item;
    final Audio39262 audio;
}
