package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Fills the track info when metadata arrives: closes dialog 3 and shows dialog 2 with the item's
 * title and description.
 */
final class Audio39277$17
implements MetadataListener
{
    final Audio39277 this$0;
    final AudioItem val$audio;

    Audio39277$17(Audio39277 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$audio = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        this.this$0.removeDialog(3);
        Audio39277.resetTrackInfo(this.this$0);
        this.this$0.trackTitle = val$audio.title;

        // Null metadata leaves album, artist and year empty, so values from an earlier track are
        // not shown.
        if (metadata != null)
        {
            this.this$0.trackAlbum = metadata.album;
            this.this$0.trackArtist = metadata.artist;
            this.this$0.trackYear = metadata.year;
        }
        else
        {
            this.this$0.trackAlbum = "";
            this.this$0.trackArtist = "";
            this.this$0.trackYear = "";
        }

        this.this$0.trackComment = "";
        this.this$0.trackDescription = val$audio.description;

        // The fields must be set before applyTrackInfo. refreshTrackInfo runs only after
        // trackInfoRequested is set.
        Audio39277.applyTrackInfo(this.this$0);

        this.this$0.trackInfoRequested = true;

        Audio39277.refreshTrackInfo(this.this$0);

        this.this$0.showDialog(2);
        Analytics.trackEvent(
                "Audio", "Show Track Info", "MediaMetadata"
                );
    }
}
