/*
 * When track metadata arrives, fills the Audio39296 track-info fields from it and from the item,
 * then swaps dialog 3 for dialog 2. Null metadata leaves artist, album and year empty. It also
 * clears the task and pending item, resets scrolling to the top, and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class FileInfoListener implements MetadataListener {
    final Audio39296 audio;
    final AudioItem item;

    FileInfoListener(Audio39296 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
