/*
 * Receives the outcome of a stream-info download for one audio item. Stream info is passed to
 * Audio39299.showTrackInfo with the owner and item. Errors with remote code -3 or -1 store the
 * failing URL in owner.lastTrackInfoUrl, and any other error is ignored.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio39299 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39299 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio39299.showTrackInfo(owner,item,shoutcastInfo);
    }

    @Override
    public final void onError(String urlString, int remoteError) {
        if(remoteError == -3 || remoteError == -1){
            owner.lastTrackInfoUrl = urlString;
        }
    }
}
