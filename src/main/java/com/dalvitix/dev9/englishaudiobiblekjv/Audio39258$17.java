/*
 * Handles metadata that has arrived for one audio item. It closes dialog 3, refills the owner's
 * track-info fields from the item and the metadata, then shows dialog 2 and logs an analytics
 * event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39258$17 implements MetadataListener {
    final Audio39258 owner;
    final AudioItem val$item;

    Audio39258$17(Audio39258 audio39258, AudioItem audioItem) {
        owner = audio39258;
        val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = val$item.title;
        // With no metadata, artist, album and year are set to empty strings so the views show
        // blanks.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.updateTrackInfoViews();
        // Set before showDialog so the owner knows track info is on screen.
        owner.showingTrackInfo = true;
        owner.dismissTrackInfoLoading();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
