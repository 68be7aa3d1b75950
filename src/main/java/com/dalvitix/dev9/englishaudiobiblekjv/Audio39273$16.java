/*
 * Relays a stream-info download for one audio item back to the activity. A track result is shown
 * through showTrackInfo, and an error with code -3 or -1 stores its message in lastBadHtml.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39273$16 implements StreamInfoTask.DownloadListener {

	Audio39273$16(final Audio39273 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackResult(final ShoutcastInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onErrorMessage(final String errorMessage,
			final int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = errorMessage;
	}

	private final Audio39273 outer;
	private final AudioItem item;
}
