package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio39276 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39276 trackListActivity, AudioItem item) {
        this.owner = trackListActivity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        owner.onDownloaded(item, result);
    }

    /**
     * Only results -3 and -1 record the url. Any other value leaves lastCheckedUrl unchanged.
     */
    @Override
    public final void onDownloadError(final String url, final int r) {
        if (r == -3 || r == -1) {
            // remember the url of the failed request
            owner.lastCheckedUrl = url;
        }
    }
}
