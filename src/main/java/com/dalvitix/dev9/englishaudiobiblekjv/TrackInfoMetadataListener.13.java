package com.dalvitix.dev9.englishaudiobiblekjv;

/** Fills the track info of Audio39307 from the retrieved TrackMetadata and shows the track info dialog. */
final class TrackInfoMetadataListener implements MetadataListener {

    final Audio39307 owner;
    final AudioItem item;
    TrackInfoMetadataListener(Audio39307 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackMetadata) {

        // Dialog 3 is removed before any fields change and before dialog 2 is shown.
        owner.removeDialog(3);

        owner.clearTrackInfoViews();

        owner.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with the title and description and blank artist,
        // album and year.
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
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // This runs after the fields are filled and before showDialog. The fallback runnable calls
        // it before filling them.
        owner.resetTrackInfoState();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
