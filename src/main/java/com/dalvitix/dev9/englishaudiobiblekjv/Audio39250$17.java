/*
 * When metadata for an AudioItem arrives, closes dialog 3, fills the owner's track-info fields
 * from the item and the metadata, marks track info as showing, opens dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39250$17 implements MetadataListener {
    final Audio39250 this$0;
    final AudioItem val$item;

    Audio39250$17(Audio39250 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        Audio39250.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata leaves artist, album and year as empty strings, so these three are never
        // null when the dialog opens.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39250.access$4300(this$0);
        this$0.showingTrackInfo = true;
        // Called after the fields are set here, while Audio39250$18 calls it before setting them.
        Audio39250.access$4700(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
