/*
 * Shows track info for one item without any metadata: it makes the same activity updates that
 * Audio39269$17 makes for null metadata, including empty artist, album and year.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39269$18
	implements Runnable
{
	final Audio39269 activity;
	final AudioItem item;

	Audio39269$18(Audio39269 audio39269, AudioItem audioitem)
	{
		this.activity = audio39269;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		// Only this analytics label tells this path apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
