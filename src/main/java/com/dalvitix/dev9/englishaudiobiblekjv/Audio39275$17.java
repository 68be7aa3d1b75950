/*
 * Fills the outer activity's track-info fields from a loaded item's title and description plus the
 * metadata's artist, album and year, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39275$17 implements MetadataListener {
    final Audio39275 outer;
    final AudioItem item;

    Audio39275$17(Audio39275 audio39275, AudioItem audioItem) {
        outer = audio39275;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        outer.removeDialog(3);

        // Cleared first so no value from an earlier item survives; a null metadata leaves artist,
        // album and year blank.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The fields are refreshed after all values are set, and showingTrackInfo is set before
        // the view refresh.
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
