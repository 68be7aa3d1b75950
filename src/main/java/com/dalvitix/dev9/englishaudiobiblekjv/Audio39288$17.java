package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39288$17 implements MetadataListener {
    final Audio39288 owner;
    final AudioItem item;

    Audio39288$17(Audio39288 audio39288, AudioItem audioitem) {
        owner = audio39288;
        item = audioitem;
    }

    /**
     * When metadata is null, blank strings replace artist, album and year so that values from an
     * earlier track are not shown. Title and description always come from the item.
     */
    @Override public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        Audio39288.access$4500(owner);
        owner.trackTitle = item.title;
        if (trackmetadata != null) {
            owner.trackArtist = trackmetadata.artist;
            owner.trackAlbum = trackmetadata.album;
            owner.trackYear = trackmetadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio39288.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio39288.access$4700(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
