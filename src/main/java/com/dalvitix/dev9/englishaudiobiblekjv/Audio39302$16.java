/*
 * Listener that passes a TrackInfoTask's result to the activity along with the AudioItem, and on
 * error codes -3 or -1 records the failing URL on the activity.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39302$16
	implements TrackInfoTask.Listener
{
	Audio39302$16(Audio39302 audio39302, AudioItem audioitem)
	{
		activity = audio39302;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo downloadresult)
	{
		activity.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String url, int code)
	{
		if(code == -3 || code == -1)
		{
			activity.lastInvalidInfoUrl = url;
			return;
		}
		else
		{
			return;
		}
	}

	final Audio39302 activity;
	final AudioItem item;
}
