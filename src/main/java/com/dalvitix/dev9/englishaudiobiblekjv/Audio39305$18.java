/*
 * Fallback that shows track info from the item alone, with artist, album, year and the shoutcast
 * field blank, and logs an analytics event for the error path.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39305$18
    implements Runnable
{

    final Audio39305 audio;
    final AudioItem item;

    Audio39305$18(Audio39305 audio39305, AudioItem audioitem)
    {
        audio = audio39305;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // prepareTrackInfo runs here before the fields are filled, which is the reverse of the
        // order the metadata callback uses.
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
