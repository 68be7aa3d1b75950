/*
 * Opens the same track info dialog as the metadata listener, in place of dialog 3, but shows only
 * the item's title and description. All metadata fields are blank and the analytics event is
 * labelled as an error.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39270$18 implements Runnable {
    final Audio39270 activity;
    final AudioItem item;

    Audio39270$18(Audio39270 audio,final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The pending task and item are both cleared, so no lookup stays marked as pending.
        this.activity.pendingTask = null;
        // Cleared before the fields below are set, which is the reverse of the order in the
        // metadata listener.
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
