/*
 * Copies loaded metadata for one item into the activity's track info fields, then opens dialog 2
 * in place of dialog 3. It also clears the pending task and item and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39270$17 implements MetadataListener {
    final Audio39270 activity;
    final AudioItem item;

    Audio39270$17(Audio39270 audio, final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank; the title
        // and description always come from the item.
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The stored scroll offset is reset to 0.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
