/*
 * Fills the owner's track-info fields from the item and the metadata it receives, then shows
 * dialog 2 and records an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class MetadataTrackInfoListener implements MetadataListener {

    final Audio39257 owner;
    final AudioItem item;

    MetadataTrackInfoListener(Audio39257 theOwner, AudioItem theItem) {
        owner = theOwner; item = theItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. When metadata is null, artist, album and
        // year are blanked rather than left at their reset values.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
        Analytics.trackEvent(
                "Audio",
                "Show Track Info",
                "MediaMetadata"
        );
    }
}
