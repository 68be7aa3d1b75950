/*
 * Shows the track-info dialog for one item using only its title and description. It closes dialog
 * 3 and clears the task and pending request first.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39298$18 implements Runnable {
    final Audio39298 audio;
    final AudioItem item;

    Audio39298$18(Audio39298 audio39298, AudioItem audioitem) {
        audio = audio39298;
        item = audioitem;
    }

    /**
     * Same result as the metadata path but with no metadata, so artist, album and year are always
     * empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The analytics label records this path separately from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
