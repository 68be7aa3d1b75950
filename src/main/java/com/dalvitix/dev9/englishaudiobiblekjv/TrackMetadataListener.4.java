package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackMetadataListener implements MetadataListener {
    final Audio39308 owner;
    final AudioItem item;

    TrackMetadataListener(Audio39308 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(final TrackMetadata metadata) {
        // A null metadata object still shows the dialog, with blank artist, album and year instead
        // of null.
        owner.removeDialog(3);
        owner.unregisterMetadataReceiver();
        owner.trackInfoTitle       = item.title;

        if (metadata != null) {
            owner.trackInfoArtist      = metadata.artist;
            owner.trackInfoAlbum       = metadata.album;
            owner.trackInfoYear        = metadata.year;
        }
        else {
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
        }
        // This is always cleared, so Shoutcast text from an earlier track never appears with media
        // metadata.
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackTypeSpecificTrackInfoLabels();
        owner.showingTrackInfo     = true;
        owner.updateUiVisibility();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
