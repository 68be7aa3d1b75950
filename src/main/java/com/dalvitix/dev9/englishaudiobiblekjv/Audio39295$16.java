package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Each listener is bound to one AudioItem.
 */
final class Audio39295$16 implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio39295 audio;


	Audio39295$16(Audio39295 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


 	/**
 	 * Hands the downloaded track info over to the activity.
 	 */
 	@Override
 	public final void onTrackInfo(ShoutcastInfo result) {
 		audio.showTrackInfo(item, result);
 	}


	/**
	 * Remembers the URL on some errors.
	 */
	@Override
	public final void onError(String filePath, int errorCode) {
		// Only codes -3 and -1 record filePath; any other code leaves lastBad7Html as it was.
		if (errorCode == -3 || errorCode == -1)
			audio.lastBad7Html = filePath;
	}	

}
