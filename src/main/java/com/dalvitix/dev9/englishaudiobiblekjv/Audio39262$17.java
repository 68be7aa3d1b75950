/*
 * Fills the activity's track-info fields from loaded metadata and opens the track-info dialog for
 * the item given at construction.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39262$17 implements MetadataListener {

    Audio39262$17(Audio39262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before
        // showDialog(2), so the dialog shows this track.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            // With no metadata, the artist, album and year show blank rather than keeping an
            // earlier track's values.
            audio.trackInfoAlbum = audio.trackInfoArtist = audio.trackInfoYear = "";
        }
        // Shoutcast text is cleared and the scroll reset to the top, so nothing from an earlier
        // stream or view carries over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final Audio39262 audio;
}
