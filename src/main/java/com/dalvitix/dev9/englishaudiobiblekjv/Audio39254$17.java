/*
 * Fills the owning activity's track-info fields from the loaded metadata and from the item, then
 * closes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39254$17
    implements MetadataListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings rather than leaving values
        // from an earlier track.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Clearing metadataTask and pendingItem marks the request as finished before the dialog
        // opens.
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio39254 activity;

    Audio39254$17(Audio39254 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    final AudioItem item;
}
