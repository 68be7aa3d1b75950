package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Dismisses dialog 3 and shows the Track Info dialog with only the
 * item's title and description.
 */
final class Audio39268$18 implements Runnable {
    final Audio39268 owner;

    Audio39268$18(Audio39268 audio39268, AudioItem item) {
        owner = audio39268;
        this.item = item;
    }

    /**
     * Sets the dialog instance variables and shows the Track Info dialog.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the metadata path, the pending item is cleared here before the fields below are
        // assigned. Artist, album, year and Shoutcast are always blank.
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
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
}
