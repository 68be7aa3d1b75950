/*
 * Download listener bound to one AudioItem: results are handed with that item to
 * Audio39250.access$2900, and errors are kept only for two codes.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39250$16 implements Downloader.DownloadListener {
    final Audio39250 this$0;
    final AudioItem val$item;

    Audio39250$16(Audio39250 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        Audio39250.access$2900(this$0, val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Other codes are dropped; for -3 and -1 the string replaces lastInvalidHtml.
        if (i == -3 || i == -1) {
            this$0.lastInvalidHtml = s;
        }
    }
}
