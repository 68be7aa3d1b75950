package com.dalvitix.dev9.englishaudiobiblekjv;

/** A {@link TrackInfoTask.Listener} that passes the result for an audio item back to the activity and keeps certain messages. */
final class Audio39279$16 implements TrackInfoTask.Listener
{
	final Audio39279 audio;
	final AudioItem item;

	Audio39279$16(Audio39279 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onError(String message, int reason)
    {
        // Only reasons -3 and -1 keep the message in lastInfoHtml. Every other reason is dropped.
        switch (reason)
        {
            case -3:
            	audio.lastInfoHtml = message;
            	break;
            case -1:
                audio.lastInfoHtml = message;
                break;
        }
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result)
    {
    	audio.showTrackInfo(item, result);
    }
}
