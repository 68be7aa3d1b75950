package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39288$16 implements TrackInfoTask.Listener {
    final Audio39288 owner;
    final AudioItem item;

    Audio39288$16(Audio39288 audio39288, AudioItem audioitem) {
        owner = audio39288;
        item = audioitem;
    }

    @Override public final void onTrackInfo(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 store the message in lastInvalidFile; every other code is dropped.
     */
    @Override public final void onError(String s, int errorCode) {
        if (errorCode == -3 || errorCode == -1) owner.lastInvalidFile = s;
    }
}
