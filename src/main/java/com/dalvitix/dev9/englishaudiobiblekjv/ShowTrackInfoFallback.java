/*
 * Runnable that removes dialog 3, resets the owner's track state and its loading indicator, and
 * sets the track info from the item's own title and description with the other fields blank. It
 * then shows dialog 2 and records an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows the track info dialog with only the track's own title and description.
 */
final class ShowTrackInfoFallback implements Runnable {
    final Audio39267 owner;
    final AudioItem item;

    ShowTrackInfoFallback(final Audio39267 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackState();
        owner.dismissTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
};
