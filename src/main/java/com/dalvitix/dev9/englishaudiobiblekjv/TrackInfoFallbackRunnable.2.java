/*
 * Shows the track-info dialog with only the item's own title and description, blanking artist,
 * album, year and stream fields, and logs an analytics event labelled as the AssetFileDescriptor
 * error path.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio39278 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio39278 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.updateTrackInfoDialog();
		
		activity.trackInfoTitle= item.title;
		activity.trackInfoArtist= "";
		activity.trackInfoAlbum= "";
		activity.trackInfoYear= "";
		activity.trackInfoShoutcast= "";
		
		activity.trackInfoDescription= item.description;
		
		activity.refreshTrackInfo();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
