package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Passes a finished download to showTrackInfo for the item given at construction.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio39272 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39272 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio39272.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onDownloadError(String item, int error) {
        // Only error codes -3 and -1 store the string as lastTrackInfoHtml; other codes are
        // ignored.
        if (error == -3 ||
            error == -1) {
            this.owner.lastTrackInfoHtml = item;
        }
    }
}
