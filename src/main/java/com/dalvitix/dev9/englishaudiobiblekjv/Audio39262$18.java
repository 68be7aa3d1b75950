package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows the track-info dialog for an item whose metadata could not be read, with only its title
 * and description filled and the other fields blank.
 */
final class Audio39262$18 implements Runnable {

    Audio39262$18(Audio39262 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Unlike the metadata path, the pending item is cleared before the fields are filled.
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The analytics label marks this as the error path, separate from the MediaMetadata event.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
    final Audio39262 audio;
}
