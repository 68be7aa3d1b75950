package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Reports stream info for the item when it arrives.
 */
final class Audio39270$16 implements StreamInfoTask.DownloadListener {
    final Audio39270 activity;
    final AudioItem item;

    Audio39270$16(Audio39270 audio,final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo result) {
        Audio39270.showTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onDownloadError(String httpResponse, int httpStatus) {
        // Only codes -3 and -1 keep the raw response in lastBadHtml; other errors are ignored.
        if (httpStatus == -3) {
            this.activity.lastBadHtml = httpResponse;
        } else if (httpStatus == -1) {
            this.activity.lastBadHtml = httpResponse;
        }
    }
}
