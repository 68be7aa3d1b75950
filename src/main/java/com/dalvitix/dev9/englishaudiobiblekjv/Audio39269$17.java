package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39269$17
	implements MetadataListener
{
	final Audio39269 this$0;
	final AudioItem val$item;

	Audio39269$17(Audio39269 audio39269, AudioItem audioitem)
	{
		this.this$0 = audio39269;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without metadata the fields are blanked, so values from an earlier track don't show.
		if (trackmetadata != null)
		{
			this.this$0.trackInfoArtist = trackmetadata.artist;
			this.this$0.trackInfoAlbum = trackmetadata.album;
			this.this$0.trackInfoYear = trackmetadata.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared, since this path has no shoutcast data.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.gettingTrackInfoItem = null;
		this.this$0.showDialog(2);
		// The label tells this path apart from the error path in Audio39269$18.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
