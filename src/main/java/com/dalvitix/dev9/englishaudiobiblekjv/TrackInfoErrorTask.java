/*
 * Runnable that closes dialog 3, clears the owner's pending info task and item, and fills the
 * owner's track-info fields from the item. Title and description come from the item, the other
 * fields are blanked and scrolling is reset. It then shows dialog 2 and logs an analytics event
 * for the error.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoErrorTask implements Runnable {
    final Audio39308 owner;
    final AudioItem item;

    TrackInfoErrorTask(Audio39308 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo     = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
