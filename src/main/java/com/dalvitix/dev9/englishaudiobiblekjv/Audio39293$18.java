/*
 * Runnable that opens the same track-info dialog as the metadata listener, filled only with the
 * item's title and description and with artist, album, year and Shoutcast text left empty.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39293$18 implements java.lang.Runnable {
    final Audio39293 audio;
    final AudioItem item;

    Audio39293$18(final Audio39293 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The analytics label marks this as the error path, distinct from the MediaMetadata label
        // used on success.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
