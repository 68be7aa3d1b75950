/*
 * Receives extracted metadata for one item, fills the owner's track-info fields from it and from
 * the item, then closes dialog 3 and opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39306$17 implements MetadataListener {
    Audio39306$17(final Audio39306 audio39306, final AudioItem itemToExtract) {
        owner = audio39306;
        item = itemToExtract;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank; the title
        // and description always come from the item.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingAudioItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio39306 owner;
    final AudioItem item;
}
