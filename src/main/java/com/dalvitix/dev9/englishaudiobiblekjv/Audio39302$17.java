/*
 * Listener that fills the activity's track-info fields from the item and the loaded metadata,
 * clears dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39302$17
	implements MetadataListener
{

	Audio39302$17(Audio39302 audio39302, AudioItem audioitem)
	{
		activity = audio39302;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		activity.removeDialog(3);
		Audio39302.access$4500(activity);
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings, so no values from an
		// earlier track remain.
		if(trackmetadata != null)
		{
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio39302.access$4300(activity);
		activity.showingTrackInfo = true;
		Audio39302.access$4700(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem item;
	final Audio39302 activity;
}
