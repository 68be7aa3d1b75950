package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Receives the metadata retrieved for a track.
 */
final class Audio39268$17 implements MetadataListener {
    final Audio39268 owner;

    Audio39268$17(Audio39268 audio39268, AudioItem item) {
        owner = audio39268;
        this.item = item;
    }

    /**
     * Dismisses dialog 3, fills in the track info from the metadata
     * (or blanks if there is none) and shows the Track Info dialog.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Missing metadata gives empty strings, not nulls, so the views get blanks. The Shoutcast
        // field is always blank on this path.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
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
        // The fields must be set before dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
}
