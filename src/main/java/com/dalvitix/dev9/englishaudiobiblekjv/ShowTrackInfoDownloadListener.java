package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Listener that shows the track info once its download completes.
 */
final class ShowTrackInfoDownloadListener implements TrackInfoTask.Listener {
    final Audio39267 owner;
    final AudioItem item;

    ShowTrackInfoDownloadListener(final Audio39267 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
        // This uses the item captured at construction, so the info shown is for the track this
        // listener was made for.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int failureReason) {
        // Only failure codes -3 and -1 keep the value.
        if (failureReason == -3
                || failureReason == -1) {
            owner.lastTrackHtml = url;
        }
    }
};
