package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio39272 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Audio39272 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Audio39272.dismissTrackInfoLoading(this.owner);

        this.owner.trackInfoTitle = this.item.title;

        // Null metadata blanks these fields, so values from an earlier track are not shown.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // This field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio39272.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio39272.resetTrackInfoViews(this.owner);
        // Every field is filled before dialog 2 is shown, so the dialog reads this item's values.
        this.owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
};
