/*
 * Metadata callback that refills the activity's track-info fields from the item and the received
 * metadata, then shows the track-info dialog and logs an analytics event. The title and
 * description always come from the item, and the metadata supplies only artist, album and year.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39305$17
    implements MetadataListener
{

    final Audio39305 audio;
    final AudioItem item;

    Audio39305$17(Audio39305 audio39305, AudioItem audioitem)
    {
        audio = audio39305;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings instead of being left
        // unset.
        if(trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Here refreshTrackInfo runs first and prepareTrackInfo runs after the flag is set, right
        // before the dialog opens.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
