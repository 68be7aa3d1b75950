package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Forwards stream info results for one item to Audio39296.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio39296 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39296 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo info) {
        Audio39296.showTrackInfo(audio, item, info);
    }

    @Override
    public final void onDownloadFailed(String urlString, int responseCode) {
        // Only codes -3 and -1 record the url in lastBadHtml. Other failures are ignored.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = urlString;
        }
    }
}
