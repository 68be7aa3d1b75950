package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Download listener for one AudioItem; a successful result goes to Audio39292.access$2900 along
 * with the item.
 */
final class Audio39292$16 implements Downloader.DownloadListener {
    final Audio39292 owner;

    final AudioItem item;

    Audio39292$16(Audio39292 audiovar, AudioItem audioitem) {
        super();
        owner = audiovar;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio39292.access$2900(owner, item, result);
    }

    @Override
    public final void onDownloadFailed(String url, int status) {
        // Only statuses -3 and -1 record the url in lastBad7Html; other failures are ignored.
        if (status == -3 || status == -1) owner.lastBad7Html = url;
    }
}
