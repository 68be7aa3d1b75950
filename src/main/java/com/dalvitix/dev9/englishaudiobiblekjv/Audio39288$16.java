package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39288$16 implements Downloader.DownloadListener {
    final Audio39288 owner;
    final AudioItem item;

    Audio39288$16(Audio39288 audio39288, AudioItem audioitem) {
        owner = audio39288;
        item = audioitem;
    }

    @Override public final void onDownloaded(DownloadResult downloadresult) {
        Audio39288.access$2900(owner, item, downloadresult);
    }

    /**
     * Only codes -3 and -1 store the message in lastInvalidHtml; every other code is dropped.
     */
    @Override public final void onError(String s, int i) {
        if (i == -3 || i == -1) owner.lastInvalidHtml = s;
    }
}
