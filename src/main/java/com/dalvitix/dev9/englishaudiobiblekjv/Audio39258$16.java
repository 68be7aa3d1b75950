package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39258$16 implements TrackInfoTask.Listener {
    final Audio39258 owner;
    final AudioItem val$item;

    Audio39258$16(Audio39258 audio39258, AudioItem audioItem) {
        owner = audio39258;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo track) {
        owner.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL in lastBadHtml. Other codes leave it
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
