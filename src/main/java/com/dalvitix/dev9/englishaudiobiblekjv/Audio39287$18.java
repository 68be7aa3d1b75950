/*
 * Resets the activity's track info, then shows dialog 2 with only the captured item's title and
 * description, leaving the other fields empty. It logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39287$18 implements Runnable {
    final Audio39287 activity;
    final AudioItem item;

    Audio39287$18(Audio39287 audio39287, AudioItem audioitem)
    {
        this.activity = audio39287;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio39287.resetTrackInfo(activity);
        Audio39287.updateTrackInfoView(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // prepareTrackInfo runs after the fields are assigned, so it works with the item's values.
        Audio39287.prepareTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
