package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio39274 outer;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39274 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio39274.access$2900(this.outer, this.item, result);
    }

    @Override
    public final void onError(String content, int status) {
        // Only statuses -3 and -1 keep the content in lastTrackInfoHtml. Other error statuses are
        // ignored.
        if(status == -3 || status == -1) {
            this.outer.lastTrackInfoHtml = content;
        }

    }
}
