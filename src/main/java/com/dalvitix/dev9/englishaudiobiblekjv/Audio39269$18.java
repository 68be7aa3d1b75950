package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39269$18
	implements Runnable
{
	final Audio39269 this$0;
	final AudioItem val$item;

	Audio39269$18(Audio39269 audio39269, AudioItem audioitem)
	{
		this.this$0 = audio39269;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback when metadata can't be read: it shows only the title and description in the
		// same dialog as the metadata path.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.gettingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The label marks the error path; the metadata path logs "MediaMetadata".
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
