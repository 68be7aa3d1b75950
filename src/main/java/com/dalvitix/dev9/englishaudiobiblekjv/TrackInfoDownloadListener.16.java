package com.dalvitix.dev9.englishaudiobiblekjv;

/** Passes a track's download result on to Audio39307 and remembers the URL of certain failed downloads. */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Audio39307 owner;
    final AudioItem item;
    TrackInfoDownloadListener(Audio39307 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadError(String fromUrl, int exceptionId) {
        // Only these two failure codes record the URL.
        if (exceptionId == -3 || exceptionId == -1) {
            // Kept on the owner so it can still be read after this callback returns.
            owner.lastInvalidUrl = fromUrl;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // Every completed download goes to showTrackInfo with its result unchanged.
        owner.showTrackInfo(item, result);
    }

}
