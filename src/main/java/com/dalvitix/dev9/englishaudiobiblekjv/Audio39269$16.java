package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39269$16
	implements com.dalvitix.dev9.englishaudiobiblekjv.Downloader.DownloadListener
{
	final Audio39269 this$0;
	final AudioItem val$item;

	Audio39269$16(Audio39269 audio39269, AudioItem audioitem)
	{
		this.this$0 = audio39269;
		this.val$item = audioitem;
	}

	@Override
	public final void onComplete(DownloadResult downloadresult)
	{
		// Hands the item this download was started for back to the outer instance, together with
		// the result.
		Audio39269.access$2900(this.this$0, this.val$item, downloadresult);
	}

	@Override
	public final void onStatusChanged(String page, int statusCode)
	{
		// Only codes -3 and -1 record the page; other codes are ignored.
		if (statusCode == -3 || statusCode == -1)
		{
			this.this$0.lastInvalidPage = page;
		}
	}
}
