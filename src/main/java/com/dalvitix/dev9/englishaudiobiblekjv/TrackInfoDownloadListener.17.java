/*
 * Receives the result of a Shoutcast info download for one AudioItem and hands successful info to
 * its Audio39308 owner for display. On error codes -3 or -1 it keeps the returned HTML on the
 * owner; other codes are ignored.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements ShoutcastInfoDownloader.DownloadListener {
    final Audio39308 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39308 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(final ShoutcastInfo info) {
        owner.showShoutcastTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if ((errorCode == -3)
         || (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
