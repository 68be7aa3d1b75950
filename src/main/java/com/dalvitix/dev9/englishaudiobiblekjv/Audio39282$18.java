/*
 * Shows dialog 2 for one track with only its title and description and every metadata field blank,
 * logging the event as an AssetFileDescriptor error.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39282$18 implements Runnable {
    final Audio39282 activity;
    final AudioItem track;

    Audio39282$18(Audio39282 audio, AudioItem item) {
        activity = audio;
        track = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio39282.access$4500(activity);
        Audio39282.access$4700(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio39282.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label tells this fallback apart from the MediaMetadata path in the analytics data.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
