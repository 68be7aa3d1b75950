/*
 * Forwards the track info from a lookup for one audio item to the owning Audio39283 screen. When
 * the lookup fails with code -3 or -1, it keeps the returned HTML on that screen.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39283$16 implements TrackInfoTask.Listener {
	final Audio39283 outer;
	final AudioItem item;

	Audio39283$16(Audio39283 audio39283, AudioItem audioitem) {
		super();
		outer = audio39283;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastinfo) {
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastInvalidHtml = html;
		}
	}

}
