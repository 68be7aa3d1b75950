/*
 * Handles the result of a track-metadata lookup: it removes dialog id 3 and pending info tasks,
 * fills the activity's track-info fields from the item and the metadata, and shows dialog id 2.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39271$17 implements MetadataListener {
    final Audio39271 audio;
    final AudioItem item;

    Audio39271$17(Audio39271 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.removeAudioInfoHttpTasks();

        audio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the item's
        // own title and description.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoFavoriteButtonState();

        audio.showingTrackInfo = true;
        audio.dismissWaitTrackInfo();
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
