/*
 * Runnable fallback that shows dialog 2 with only the item's title and description, blanks the
 * other track-info fields, and logs the event under an AssetFileDescriptor error label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39302$18
	implements Runnable
{
	Audio39302$18(Audio39302 audio39302, AudioItem audioitem)
	{
		activity = audio39302;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio39302.access$4500(activity);
		// Unlike the metadata listener, this path calls access$4700 before the fields are set.
		Audio39302.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio39302.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final AudioItem item;
	final Audio39302 activity;
}
