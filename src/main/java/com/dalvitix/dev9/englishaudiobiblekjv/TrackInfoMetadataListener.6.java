package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio39276 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Audio39276 trackListActivity, AudioItem item) {
        this.owner = trackListActivity;
        this.item = item;
    }

    /**
     * Null metadata yields empty strings rather than nulls, and the shoutcast field is always
     * cleared. Dialog 3 is removed and the fallback cancelled before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimer();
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
        owner.destroyTrackInfoDownloader();
        owner.showingTrackInfo = true;
        owner.cancelTrackInfoFallback();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
