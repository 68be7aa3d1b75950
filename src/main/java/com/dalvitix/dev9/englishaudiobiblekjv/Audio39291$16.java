package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39291$16 implements Downloader.DownloadListener {
    final Audio39291 owner;
    final AudioItem item;

    Audio39291$16(final Audio39291 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Passes the result to the owner together with the item this listener was created for.
     */
    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        Audio39291.access$2900(owner, item, downloadResult);
    }

    @Override
    public final void onDownloadError(final String s, final int n) {
        // Only codes -3 and -1 record the URL. Other codes are ignored.
        if (n == -3 || n == -1) {
            owner.lastInfoUrl = s;
        }
    }
}
