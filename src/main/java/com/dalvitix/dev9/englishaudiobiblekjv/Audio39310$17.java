/*
 * Metadata callback that replaces dialog 3 with dialog 2 once metadata arrives, filling the
 * activity's track-info fields first and then logging an analytics event. Title and description
 * come from the item. Artist, album and year come from the metadata, or are empty strings when it
 * is null. The Shoutcast field is always emptied, the scroll position reset to 0, and
 * trackInfoTask and pendingItem cleared before the dialog is shown.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39310$17
    implements MetadataListener
{

    final Audio39310 activity;
    final AudioItem item;

    Audio39310$17(Audio39310 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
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
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
