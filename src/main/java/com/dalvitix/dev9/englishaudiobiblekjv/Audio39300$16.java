package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Receives stream info for one item on behalf of Audio39300.
 */
final class Audio39300$16 implements TrackInfoTask.Listener {

	Audio39300$16(Audio39300 audio39300, AudioItem audioitem) {
		owner = audio39300;
		item = audioitem;
		
	}
	
	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }


	@Override
    public final void onError(String msg, int code) {
        // For codes -3 and -1 the message is kept in lastBad7Html. All other codes are ignored.
        if(code == -3 || code == -1)
        {
            owner.lastBad7Html = msg;
            return;
        } else
        {
            return;
        }
    }

	final Audio39300 owner;
	final AudioItem item;

}
