/*
 * Runs as the fallback when the item's file descriptor could not be read. It closes dialog 3,
 * blanks the artist, album, year and Shoutcast fields, and shows dialog 2 with only the item's
 * title and description.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39291$18 implements Runnable {
    final Audio39291 owner;
    final AudioItem item;

    Audio39291$18(final Audio39291 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio39291.access$4500(owner);
        Audio39291.access$4700(owner);
        owner.trackInfoTitle = item.title;
        // The fields are cleared, so values from a previous track do not appear beside this item's
        // title.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39291.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
