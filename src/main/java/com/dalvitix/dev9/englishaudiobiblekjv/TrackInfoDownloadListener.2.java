package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Passes a download result for one item back to its owner for display.
 */
final class TrackInfoDownloadListener implements TrackDownloader.DownloadListener {

    final Audio39257 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39257 theOwner, AudioItem theItem) {
        owner = theOwner; item = theItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int position) {
        // Only codes -3 and -1 record the URL in lastBadUrl; all other codes are ignored.
        switch (position) {
            case -3:
            case -1:
                // Remember the URL that failed with one of these error codes.
                owner.lastBadUrl = url;
        }
    }
}
