package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Fills the activity's track-info fields, then shows dialog 2.
 */
final class TrackInfoMetadataListener implements MetadataListener {
    final Audio39274 outer;
    final AudioItem item;

    TrackInfoMetadataListener(Audio39274 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
        this.outer.removeDialog(3);
        Audio39274.access$4500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog. Artist, album and year are blanked so values from
        // an earlier track don't remain.
        if(md != null) {
            this.outer.trackInfoArtist = md.artist;
            this.outer.trackInfoAlbum = md.album;
            this.outer.trackInfoYear = md.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio39274.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        Audio39274.access$4700(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
