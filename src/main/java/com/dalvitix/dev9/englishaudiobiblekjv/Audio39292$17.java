/*
 * Receives metadata for one AudioItem and fills the owner's track-info fields, then removes dialog
 * 3, shows dialog 2 and records an analytics event. Title and description always come from the
 * item; artist, album and year come from the metadata, or become empty strings when it is null.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39292$17 implements MetadataListener {
    final Audio39292 owner;

    final AudioItem item;

    Audio39292$17(Audio39292 audiovar, AudioItem audioitem) {
        super();
        owner = audiovar;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.trackInfoLoader = null;
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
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
