/*
 * Used when track details could not be read: it dismisses dialog 3, resets the dialog through
 * Audio39296's helpers and shows dialog 2 with only the item's title and description. The artist,
 * album, year and Shoutcast fields stay empty.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio39296 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio39296 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio39296.clearTrackInfoLoading(audio);
        Audio39296.refreshTrackInfoDialog(audio);
        // The fields are set before bindTrackInfoViews so that the views show this item's values.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39296.bindTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
