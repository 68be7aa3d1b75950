/*
 * Fills the activity's track-info fields once metadata for the captured item has loaded, then
 * shows dialog 2 and records an analytics event. The title and description come from the item; the
 * artist, album and year come from the metadata.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39287$17 implements MetadataListener {
    final Audio39287 activity;
    final AudioItem item;

    Audio39287$17(Audio39287 audio39287, AudioItem audioitem)
    {
        this.activity = audio39287;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed, and the task and pending-item references are cleared, before the
        // info dialog opens.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        // Without metadata, the fields get empty strings rather than null.
        if(trackmetadata != null)
        {
            activity.trackArtist = trackmetadata.artist;
            activity.trackAlbum = trackmetadata.album;
            activity.trackYear = trackmetadata.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
