/*
 * Shows the track-info dialog with blank metadata when reading metadata fails. It removes dialog
 * 3, fills only the title and description from the item, clears the artist, album, year and
 * Shoutcast fields, shows dialog 2, and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39279$18 implements Runnable
{
	final Audio39279 audio;
	final AudioItem item;

	Audio39279$18(Audio39279 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run()
    {
        // Error occurred.  Clear loading indicator.
        audio.removeDialog(3);
        Audio39279.access$4500(audio);

        Audio39279.access$4700(audio);
        audio.trackInfoTitle = item.title; // Make sure title is filled in at least.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39279.access$4300(audio);
        audio.showingTrackInfo = true;

        audio.showDialog(2);

        // Log event.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
