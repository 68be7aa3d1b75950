/*
 * Track-info callback bound to one item: results go to owner.showTrackInfo for that item, and
 * error codes -3 or -1 record the failing URL in owner.lastBad7Html.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39252$16 implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio39252 owner;
	Audio39252$16(final Audio39252 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String url, final int code) {
		if(code == -3 || code == -1) owner.lastBad7Html = url;
	}
}
