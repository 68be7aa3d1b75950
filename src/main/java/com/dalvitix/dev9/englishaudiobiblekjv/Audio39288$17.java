/*
 * Fills the owner's track-info fields once metadata for an item arrives, then swaps dialog 3 for
 * dialog 2 and logs an analytics event. The title and description always come from the item, while
 * artist, album and year come from the metadata.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39288$17 implements MetadataListener {
    final Audio39288 owner;
    final AudioItem item;

    Audio39288$17(Audio39288 audio39288, AudioItem audioitem) {
        owner = audio39288;
        item = audioitem;
    }

    @Override public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
