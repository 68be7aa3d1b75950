/*
 * Fills the activity's track-info fields for one track from loaded metadata, shows dialog 2 and
 * logs the event under the MediaMetadata label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39282$17 implements MetadataListener {
    final Audio39282 activity;
    final AudioItem track;

    Audio39282$17(Audio39282 audio, AudioItem item) {
        activity = audio;
        track = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata data)
    {
        activity.removeDialog(3);
        Audio39282.access$4500(activity);
        activity.trackInfoTitle = track.title;
        // With null metadata, artist, album and year are blank. The title and description always
        // come from the track itself.
        if (data != null)
        {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio39282.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio39282.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
