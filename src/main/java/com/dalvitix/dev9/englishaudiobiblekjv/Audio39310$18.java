/*
 * Fallback run when track info cannot be read: removes dialog 3, resets and refreshes the views
 * through Audio39310's static helpers, fills only title and description from the item with the
 * other fields empty, then shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39310$18
    implements Runnable
{

    final Audio39310 activity;
    final AudioItem item;

    Audio39310$18(Audio39310 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio39310.resetTrackInfo(activity);
        Audio39310.updateTrackInfoViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio39310.refreshTrackInfoLayout(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
