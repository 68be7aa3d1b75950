package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows the same track-info dialog with only the item's title and description. The analytics label
 * records this as the error path.
 */
final class TrackInfoFallback implements Runnable {
    final Audio39274 outer;
    final AudioItem item;

    TrackInfoFallback(Audio39274 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio39274.access$4500(this.outer);
        Audio39274.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio39274.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
