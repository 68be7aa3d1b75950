package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio39286 activity;
    final AudioItem item;

    TrackInfoMetadataListener(Audio39286 outer, final AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        Audio39286 o = activity;
        o.removeDialog(3);
        // Reset before the fields are filled, so nothing from a previous track is left behind.
        o.resetTrackInfoState();
        o.trackInfoTitle = item.title;
        if (metadata != null) {
            o.trackInfoArtist = metadata.artist;
            o.trackInfoAlbum = metadata.album;
            o.trackInfoYear = metadata.year;
        }
        else {
            o.trackInfoArtist = "";
            o.trackInfoAlbum = "";
            o.trackInfoYear = "";
        }
        o.trackInfoShoutcast = "";
        o.trackInfoDescription = item.description;
        o.updateTrackInfoText();
        o.showingTrackInfo = true;
        o.refreshTrackInfoPanel();
        o.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
