package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39253$17 implements MetadataListener {
	final Audio39253 outer;
	final AudioItem val$item;

    Audio39253$17(final Audio39253 audio39253, final AudioItem item)
    {
        this.outer = audio39253;
        this.val$item = item;
    }
    
    /**
     * Null metadata leaves artist, album and genre as empty strings, not null. trackInfoReady is
     * set only after every field is filled and before showDialog(2) runs.
     */
    @Override
    public final void onMetadataRetrieved(final TrackMetadata trackMetadata)
    {
        this.outer.removeDialog(3);
        Audio39253.access$4500(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null)
        {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoGenre = trackMetadata.genre;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        this.outer.trackInfoNotes = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio39253.access$4300(this.outer);
        this.outer.trackInfoReady = true;
        Audio39253.access$4700(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
