/*
 * Handles loaded metadata for one audio item. It clears the pending track-info state on the
 * activity and fills the track-info fields, using empty strings when metadata is null. It then
 * swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39269$17
	implements MetadataListener
{
	final Audio39269 activity;
	final AudioItem item;

	Audio39269$17(Audio39269 audio39269, AudioItem audioitem)
	{
		this.activity = audio39269;
		this.item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// Title and description always come from the item; only artist, album and year depend on
		// the metadata.
		if (trackmetadata != null)
		{
			this.activity.trackInfoArtist = trackmetadata.artist;
			this.activity.trackInfoAlbum = trackmetadata.album;
			this.activity.trackInfoYear = trackmetadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.gettingTrackInfoItem = null;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
