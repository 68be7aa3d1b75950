package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Swaps dialog 3 for dialog 2, filled from the item and the metadata. Null metadata blanks artist,
 * album and year. The Shoutcast field is always blanked.
 */
final class TrackInfoMetadataListener implements MetadataListener {
    final Audio39299 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Audio39299 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio39299.hideTrackInfoProgress(owner);
        owner.trackTitle = item.title;
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio39299.bindTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio39299.clearTrackInfoViews(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info","MediaMetadata");

    }
}
