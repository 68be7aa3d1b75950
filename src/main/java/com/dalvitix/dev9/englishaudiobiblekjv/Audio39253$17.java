/*
 * Receives track metadata for an item, then closes dialog 3, fills the outer activity's track-info
 * fields from the item and the metadata, and opens dialog 2 to show them. It also logs a
 * MediaMetadata analytics event.
 */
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
     * Null metadata leaves artist, album and year as empty strings, not null. showingTrackInfo is
     * set only after every field is filled and before showDialog(2) runs.
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata)
    {
        this.outer.removeDialog(3);
        // Clearing the task and, further down, the item means no track-info request stays recorded
        // on the outer instance once the dialog opens.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null)
        {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Metadata has no stream info, so the Shoutcast field is always blank on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
