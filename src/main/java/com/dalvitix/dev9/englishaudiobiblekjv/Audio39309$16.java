package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39309$16
    implements TrackInfoTask.Listener
{
	final AudioItem item;
	final Audio39309 audio;

	Audio39309$16(Audio39309 paramAudio39309, AudioItem paramAudioItem)
	{
		audio = paramAudio39309;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the reported string as the last invalid URL; other codes are
		// ignored.
		if (i == -3 || i == -1)
		{
			audio.lastInvalidUrl = s;
		}
	}
}
