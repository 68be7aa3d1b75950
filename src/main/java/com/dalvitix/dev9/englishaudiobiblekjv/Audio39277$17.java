/*
 * When track metadata arrives, it closes dialog 3 and rebuilds the activity's track fields from
 * the item's title and description. Album, artist and year come from the metadata, or are blank
 * when it is null. It then applies and refreshes the info, marks it as requested, shows dialog 2
 * and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39277$17
implements MetadataListener
{
    final Audio39277 activity;
    final AudioItem item;

    Audio39277$17(Audio39277 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        this.activity.removeDialog(3);
        Audio39277.resetTrackInfo(this.activity);
        this.activity.trackTitle = item.title;

        if (metadata != null)
        {
            this.activity.trackAlbum = metadata.album;
            this.activity.trackArtist = metadata.artist;
            this.activity.trackYear = metadata.year;
        }
        else
        {
            this.activity.trackAlbum = "";
            this.activity.trackArtist = "";
            this.activity.trackYear = "";
        }

        this.activity.trackComment = "";
        this.activity.trackDescription = item.description;

        Audio39277.applyTrackInfo(this.activity);

        this.activity.trackInfoRequested = true;

        // Refresh runs after all fields are set and applied, unlike Audio39277$18, which refreshes
        // before setting them.
        Audio39277.refreshTrackInfo(this.activity);

        this.activity.showDialog(2);
        Analytics.trackEvent(
                "Audio", "Show Track Info", "MediaMetadata"
                );
    }
}
