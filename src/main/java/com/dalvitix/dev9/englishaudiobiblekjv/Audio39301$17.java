/*
 * Fills the activity's track-info fields from the item and its loaded metadata, then removes
 * dialog 3, shows dialog 2 and logs an analytics event. The task and the pending item are cleared
 * first.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39301$17 implements MetadataListener
{
    final Audio39301    audio;
    final AudioItem     item;

    Audio39301$17(Audio39301 audio, AudioItem item) { this.audio = audio; this.item = item; }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        Audio39301.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values left from an earlier track are
        // not shown.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39301.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        Audio39301.clearPendingTrackInfoItem(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
