package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio39286 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39286 outer, final AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadFailed(String msg, int errorCode) {
        // Only codes -3 and -1 store the message as track info HTML; other failures leave it
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
            activity.trackInfoHtml = msg;
    }
}
