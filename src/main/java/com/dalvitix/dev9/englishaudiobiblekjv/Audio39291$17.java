/*
 * Fills the owner's track-info fields when metadata arrives for one item, then swaps dialog 3 for
 * dialog 2. The title and description always come from the item, and the artist, album and year
 * come from the metadata.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39291$17 implements MetadataListener {
    final Audio39291 owner;
    final AudioItem item;

    Audio39291$17(final Audio39291 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets the scroll position so the new info opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
