/*
 * Callback that, once track metadata arrives, fills the owning Audio39290's track-info fields from
 * the item and the metadata, then shows the track-info dialog and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39290$17 implements MetadataListener {
    final /* synthetic */ Audio39290 this$0;
    final /* synthetic */ AudioItem val$info;

    Audio39290$17(final Audio39290 this$0, final AudioItem val$info) {
        this.this$0 = this$0;
        this.val$info = val$info;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$info.title;
        // Null metadata leaves artist, album and year as empty strings, never null.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$info.description;
        // The scroll resets to the top, and pendingTrackInfoItem is cleared because this request
        // is finished.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
