package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFallback implements Runnable {
    final Audio39276 owner;
    final AudioItem item;

    TrackInfoFallback(Audio39276 trackListActivity, AudioItem item) {
        this.owner = trackListActivity;
        this.item = item;
    }

    /**
     * Matches TrackInfoMetadataListener with no metadata but logs a different analytics label. The
     * fallback is cancelled before the fields are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimer();
        owner.cancelTrackInfoFallback();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.destroyTrackInfoDownloader();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
