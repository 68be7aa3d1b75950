/*
 * Hands the result of a track-info lookup for one item to the owning screen.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39306$16 implements TrackInfoTask.Listener {
    Audio39306$16(final Audio39306 audio39306, final AudioItem itemToLoad) {
        owner = audio39306;
        item = itemToLoad;
    }

    @Override
    public final void onTrackInfo(final ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String reason, final int errorCode) {
        // Only codes -3 and -1 keep the reason text in lastBadHtml; any other error is ignored.
        if (errorCode == -3 ||
            errorCode == -1) {
            owner.lastBadHtml = reason;
        }
    }

    final Audio39306 owner;
    final AudioItem item;
}
