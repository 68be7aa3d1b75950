package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Fills audio's track info fields and shows the track info dialog once metadata arrives.
 */
final class TrackInfoMetadataListener implements MetadataListener {
    private final Audio39255 audio;
    private final AudioItem item;
    TrackInfoMetadataListener(Audio39255 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.hideAudioDownloadsDialog();
        audio.trackInfoTitle = item.title;
        // Fields are blanked on null so values from an earlier track do not appear.
        if(metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is set before the dialog is shown, so it reads complete values.
        audio.showTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.enableAudioButtons();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
