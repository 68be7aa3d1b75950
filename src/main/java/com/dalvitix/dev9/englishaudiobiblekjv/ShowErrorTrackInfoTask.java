/*
 * Shows dialog 2 with only the item's title and description when no metadata could be read. It
 * clears the owner's pending task and item, resets the scroll position and records an analytics
 * event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class ShowErrorTrackInfoTask implements Runnable {

    final Audio39257 owner;
    final AudioItem item;

    ShowErrorTrackInfoTask(Audio39257 theOwner, AudioItem theItem) {
        owner = theOwner; item = theItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent(
                "Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)"
        );
    }
}
