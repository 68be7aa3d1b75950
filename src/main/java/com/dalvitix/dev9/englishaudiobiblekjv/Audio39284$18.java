/*
 * Shows the track-info dialog for an item whose file could not be opened: title and description
 * come from the item, the other fields are blanked, and the analytics label records the error
 * path.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

// show track info
final class Audio39284$18 implements Runnable
{
	final Audio39284 audio;
	final AudioItem item;

	Audio39284$18(Audio39284 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
			
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio39284.access$4500(audio);
		Audio39284.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio39284.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
