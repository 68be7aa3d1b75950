/*
 * Shows the track-info dialog when metadata could not be read, using only the item's title and
 * description with all other fields blank, and logs the event under a separate analytics label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39271$18 implements Runnable {
    final Audio39271 audio;
    final AudioItem item;

    Audio39271$18(Audio39271 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeAudioInfoHttpTasks();
        audio.dismissWaitTrackInfo();

        audio.trackTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoFavoriteButtonState();

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
