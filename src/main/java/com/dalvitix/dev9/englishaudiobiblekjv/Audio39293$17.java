/*
 * Listener that, when metadata for one item arrives, removes another dialog, clears the screen's
 * pending task and item, fills its track-info fields from the item and the metadata, and opens the
 * track-info dialog.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39293$17 implements com.dalvitix.dev9.englishaudiobiblekjv
.MetadataListener {
    final Audio39293 audio;
    final AudioItem item;

    Audio39293$17(final Audio39293 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final com.dalvitix.dev9.englishaudiobiblekjv
        .TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // Null metadata still opens the dialog; artist, album and year are set to empty strings so
        // values from a previous item are not shown.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
