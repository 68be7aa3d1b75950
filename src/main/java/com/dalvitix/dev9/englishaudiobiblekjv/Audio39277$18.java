/*
 * Fallback run when track info can't be read. It closes dialog 3, resets and refreshes the
 * activity's track info, then fills it from the item's title and description only, with the other
 * fields blank. It marks the info requested, shows dialog 2 and logs the error case.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39277$18
implements Runnable
{
    final Audio39277 activity;
    final AudioItem item;

    Audio39277$18(Audio39277 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audio39277.resetTrackInfo(this.activity);
        Audio39277.refreshTrackInfo(this.activity);

        this.activity.trackTitle = item.title;
        this.activity.trackAlbum = "";
        this.activity.trackArtist = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = item.description;

        Audio39277.applyTrackInfo(this.activity);
        this.activity.trackInfoRequested = true;
        this.activity.showDialog(2);
        Analytics.trackEvent(
                "Audio", "Show Track Info", "Error (AssetFileDescriptor)"
                );
    }
}
