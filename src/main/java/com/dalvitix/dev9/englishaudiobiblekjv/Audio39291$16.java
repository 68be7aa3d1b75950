/*
 * Forwards track-info results for one audio item to the owning Audio39291. On error codes -3 and
 * -1 it records the URL in owner.lastInfoUrl and ignores other codes.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39291$16 implements TrackInfoTask.Listener {
    final Audio39291 owner;
    final AudioItem item;

    Audio39291$16(final Audio39291 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            owner.lastInfoUrl = url;
        }
    }
}
