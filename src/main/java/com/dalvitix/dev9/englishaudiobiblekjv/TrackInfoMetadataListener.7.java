/*
 * Fills the activity's track-info fields from loaded metadata and the item's title and
 * description, shows the track-info dialog, then logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio39278 activity;
	final AudioItem item;
	
	TrackInfoMetadataListener(Audio39278 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata
			metadata)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with artist, album and year set to empty
		// strings.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfo();
		
		activity.showingTrackInfo = true;
		// Here the dialog is updated after the fields are filled and showingTrackInfo is set,
		// unlike the fallback runnable, which updates it first.
		activity.updateTrackInfoDialog();
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
