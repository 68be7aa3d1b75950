package com.dalvitix.dev9.englishaudiobiblekjv;

/** A {@link MetadataListener} for displaying a dialog with metadata about the currently playing audio item. */
final class Audio39279$17 implements MetadataListener
{
	final Audio39279 audio;
	final AudioItem item;

	Audio39279$17(Audio39279 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        // Clear loading indicator.
        audio.removeDialog(3);
        audio.infoLoadTask = null;

        // Add track info to memory.
        audio.trackInfoTitle = item.title;
        // Missing metadata gives empty strings instead of null, so the view always gets text.
        if (trackMetadata != null)
        {
        	// Track has metadata in it.
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        }
        else
        {
        	// Track doesn't have any metadata in it.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This is cleared on every call so a value from an earlier track does not stay in the
        // dialog.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Add track info to view.
        audio.trackInfoScrollY = 0;

        // Display track info.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);

        // Log event.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
