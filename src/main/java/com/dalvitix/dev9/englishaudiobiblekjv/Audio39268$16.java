package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Receives the result of a track info request.
 */
final class Audio39268$16 implements Downloader.DownloadListener {
    final Audio39268 owner;

    Audio39268$16(Audio39268 audio39268, AudioItem item) {
        owner = audio39268;
        this.item = item;
    }

    /**
     * On success, show the track info.
     */
    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The item captured at construction is passed along with the result.
        owner.showTrackInfo(item, result);
    }

    /**
     * On failure with result code -3 or -1, remember the page id.
     */
    @Override
    public final void onDownloadError(String pageId, int resultCode) {
        // Any other result code leaves lastInvalidPage unchanged, and nothing is shown.
        if (resultCode == -3 || resultCode == -1) {
            owner.lastInvalidPage = pageId;
        }
    }

    final AudioItem item;
}
