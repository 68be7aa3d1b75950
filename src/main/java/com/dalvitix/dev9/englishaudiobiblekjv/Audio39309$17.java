/*
 * Fills Audio39309's track-info fields from a TrackMetadata for one item, then removes dialog 3,
 * shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39309$17
    implements MetadataListener
{
	final AudioItem item;
	final Audio39309 audio;

	Audio39309$17(Audio39309 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata track)
    {
        audio.removeDialog(3);
        Audio39309.access$4500(audio);
        audio.trackInfoTitle = item.title;
        // A null track still opens the dialog, but with artist, album and year set to empty
        // strings so values left from an earlier item are not shown.
        if(track != null){
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        }
        else{
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39309.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio39309.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
