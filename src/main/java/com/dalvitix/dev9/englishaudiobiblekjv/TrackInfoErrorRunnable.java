package com.dalvitix.dev9.englishaudiobiblekjv;

//There was an error trying to get track's metadata, so we display just what we know by ourselves

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio39255 audio;
    private final AudioItem item;
    TrackInfoErrorRunnable(Audio39255 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideAudioDownloadsDialog();
        audio.enableAudioButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
