/*
 * Fills the outer Audio39259's track info fields from the loaded metadata and the captured item.
 * It then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

// Anonymous inner class implementing a listener for when the metadata is done loading
final class Audio39259$17 implements MetadataListener {
    final Audio39259 outer;
    final AudioItem item;

    Audio39259$17(final Audio39259 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        Audio39259.access$4500(outer);
        outer.trackInfoTitle = this.item.title;
        String artist = "";
        String album = "";
        String year = "";
        // With null metadata, artist, album and year stay empty strings. The Shoutcast field is
        // cleared in every case.
        if (trackMetadata != null) {
            artist = trackMetadata.artist;
            album = trackMetadata.album;
            year = trackMetadata.year;
        }
        outer.trackInfoArtist = artist;
        outer.trackInfoAlbum = album;
        outer.trackInfoYear = year;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio39259.access$4300(outer);
        // Set before access$4700 and showDialog(2) run.
        outer.showingTrackInfo = true;
        Audio39259.access$4700(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
