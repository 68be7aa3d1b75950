/*
 * Runs once track metadata has loaded. It dismisses dialog 3 and clears the activity's track-info
 * state before filling it, so no values from an earlier item remain. It then sets the title and
 * description from the item and artist, album and year from the metadata, blank when metadata is
 * null, refreshes the views, logs the state, opens dialog 2 and records an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39260$17 implements MetadataListener {
    final Audio39260 this$0;
    final AudioItem val$item;

    Audio39260$17(Audio39260 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio39260.clearTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio39260.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio39260.logTrackInfoState(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
