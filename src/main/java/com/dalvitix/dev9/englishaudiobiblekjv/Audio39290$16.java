/*
 * Listener for a track-info request that hands a successful result, together with its item, to the
 * owning Audio39290.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39290$16 implements TrackInfoTask.Listener {
    final /* synthetic */ Audio39290 this$0;
    final /* synthetic */ AudioItem val$info;

    Audio39290$16(final Audio39290 this$0, final AudioItem val$info) {
        this.this$0 = this$0;
        this.val$info = val$info;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo downloadResult) {
        this.this$0.loadTrackInfo(this.val$info, downloadResult);
    }

    @Override
    public final void onError(final String input, final int n) {
        // Only codes -3 and -1 keep the input in lastBadHtml; other errors are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = input;
        }
    }
}
