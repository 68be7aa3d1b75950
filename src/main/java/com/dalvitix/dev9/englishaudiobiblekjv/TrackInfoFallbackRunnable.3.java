package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio39286 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio39286 outer, final AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        Audio39286 o = activity;
        o.removeDialog(3);
        o.resetTrackInfoState();
        // The panel is refreshed before the fields are filled here, unlike the metadata path,
        // which refreshes after setting them.
        o.refreshTrackInfoPanel();
        o.trackInfoTitle = item.title;
        o.trackInfoArtist = "";
        o.trackInfoAlbum = "";
        o.trackInfoYear = "";
        o.trackInfoShoutcast = "";
        o.trackInfoDescription = item.description;
        o.updateTrackInfoText();
        o.showingTrackInfo = true;
        o.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
