/*
 * Relays track-info results for one AudioItem to Audio39309's showTrackInfo; on error types -3 or
 * -1 it records the failing URL in lastInvalidUrl.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39309$16
    implements TrackInfoTask.Listener
{
	final AudioItem item;
	final Audio39309 audio;

	Audio39309$16(Audio39309 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorType)
	{
		if (errorType == -3 || errorType == -1)
		{
			audio.lastInvalidUrl = url;
		}
	}
}
