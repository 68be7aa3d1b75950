/*
 * Receives the outcome of a track-info task for one AudioItem: a result goes with the item to
 * Audio39284.access$2900, and an error text may be stored in audio.lastBadHtml.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39284$16 implements TrackInfoTask.Listener
{
	final Audio39284 audio;
	final AudioItem item;

	Audio39284$16(Audio39284 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(ShoutcastInfo result) {
		Audio39284.access$2900(audio, item, result);
	}
	@Override
	public void onError(String error, int resultCode) {
		// keep the message only for result codes -3 and -1
		if((resultCode == -3)
				|| (resultCode == -1))
		{
			audio.lastBadHtml = error;
		}
	}
}
