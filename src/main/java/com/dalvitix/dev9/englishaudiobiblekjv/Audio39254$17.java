package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39254$17
    implements MetadataListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track never
        // remain.
        if (metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio39254 this$0;

    Audio39254$17(Audio39254 audio, AudioItem audioItem)
    {
        this$0 = audio;
        item = audioItem;
    }

    final AudioItem item;
}
