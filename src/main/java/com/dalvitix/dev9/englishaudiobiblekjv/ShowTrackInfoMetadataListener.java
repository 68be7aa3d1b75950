/*
 * Metadata callback that removes dialog 3, resets the owner's track state and sets the track info
 * from the item's title and description plus the artist, album and year in the received metadata.
 * It then marks the info as showing, dismisses the loading indicator, opens dialog 2 and records
 * an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Fills in the track info dialog from the track's metadata.
 */
final class ShowTrackInfoMetadataListener implements MetadataListener {
    final Audio39267 owner;
    final AudioItem item;

    ShowTrackInfoMetadataListener(final Audio39267 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        owner.removeDialog(3);

        owner.clearTrackState();
        owner.trackInfoTitle = item.title;
        // When the metadata is null, artist, album and year are set to empty strings instead of
        // keeping values already set on the owner.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;

        owner.dismissTrackInfoLoading();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
};
