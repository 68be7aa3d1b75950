package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39269$16
	implements TrackInfoTask.Listener
{
	final Audio39269 this$0;
	final AudioItem val$item;

	Audio39269$16(Audio39269 audio39269, AudioItem audioitem)
	{
		this.this$0 = audio39269;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo downloadresult)
	{
		// Hands the item this download was started for back to the outer instance, together with
		// the result.
		this.this$0.showTrackInfo(this.val$item, downloadresult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the URL; other codes are ignored.
		if (code == -3 || code == -1)
		{
			this.this$0.lastBad7Html = url;
		}
	}
}
