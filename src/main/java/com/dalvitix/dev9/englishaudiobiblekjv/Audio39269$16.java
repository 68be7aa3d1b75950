/*
 * Ties one track-info request to an activity and an audio item: a result is handed to the
 * activity's showTrackInfo together with the item, and certain error codes record the failing URL
 * on the activity.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39269$16
	implements TrackInfoTask.Listener
{
	final Audio39269 activity;
	final AudioItem item;

	Audio39269$16(Audio39269 audio39269, AudioItem audioitem)
	{
		this.activity = audio39269;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo downloadresult)
	{
		this.activity.showTrackInfo(this.item, downloadresult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the URL; other codes are ignored.
		if (code == -3 || code == -1)
		{
			this.activity.lastBad7Html = url;
		}
	}
}
