package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows dialog 2 with only the item's title and description, and with artist, album, year and
 * shoutcast left blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio39307 owner;
    final AudioItem item;
    TrackInfoFallbackRunnable(Audio39307 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.clearTrackInfoViews();

        // AssetFileDescriptor analysis failed.

        owner.resetTrackInfoState();

        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

    }
}
