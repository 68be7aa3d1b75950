/*
 * Shows the track-info dialog from media metadata. It closes dialog 3, runs two Audio39265
 * helpers, fills the trackInfo fields from the item and the metadata, sets showingTrackInfo, opens
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39265$17
implements MetadataListener {
    final /* synthetic */ Audio39265 outer;
    final /* synthetic */ AudioItem item;

    Audio39265$17(Audio39265 audio39265, AudioItem audioItem) {
        this.outer = audio39265;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {
        this.outer.removeDialog(3);
        Audio39265.access$4500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata blanks the artist, album and year, so no values from an earlier track are
        // left showing.
        if (data != null) {
            this.outer.trackInfoArtist = data.artist;
            this.outer.trackInfoAlbum = data.album;
            this.outer.trackInfoYear = data.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio39265.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        Audio39265.access$4700(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
