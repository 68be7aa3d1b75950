package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Fallback used when metadata cannot be read: it shows only the item's title and description.
 */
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
        Audio39270.resetTrackInfoViews(this.activity);
        // Called before the fields below are set, which is the reverse of the order in the
        // metadata listener.
        Audio39270.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio39270.applyTrackInfoDisplay(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
