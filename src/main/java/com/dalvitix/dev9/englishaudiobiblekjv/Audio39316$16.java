/*
 * Download callback bound to one audio item: each result is passed to the owning screen together
 * with that item, and a status of -3 or -1 stores the URL in the owner's lastBadHtml field.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39316$16 implements Downloader.Listener
{
    final Audio39316 owner;
    final AudioItem item;

    Audio39316$16(final Audio39316 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Audio39316.access$2900(this.owner, this.item, downloadResult);
    }
    
    @Override
    public final void onStatus(final String url, final int status) {
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
