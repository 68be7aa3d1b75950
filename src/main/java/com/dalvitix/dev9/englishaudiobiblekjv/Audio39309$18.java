/*
 * Shows dialog 2 for one item with only its title and description, after clearing infoTask and
 * pendingItem; the analytics label marks this as the AssetFileDescriptor error path.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39309$18
    implements Runnable
{
	final AudioItem item;
	final Audio39309 audio;

	Audio39309$18(Audio39309 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void run()
	{
			audio.removeDialog(3);
			audio.infoTask = null;

			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// Reset to 0 so the dialog does not reuse the previous scroll offset.
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
