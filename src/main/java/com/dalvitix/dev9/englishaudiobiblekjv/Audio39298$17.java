/*
 * Handles metadata for one item: it closes dialog 3, clears the pending task and request, fills
 * Audio39298's track-info fields and opens dialog 2.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39298$17 implements MetadataListener {
    final Audio39298 audio;
    final AudioItem item;

    Audio39298$17(Audio39298 audio39298, AudioItem audioitem) {
        audio = audio39298;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are set to empty strings rather than null.
        if (trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Resets scrolling so the new track info opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
