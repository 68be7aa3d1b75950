package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	private final Audio39303 owner;
	private final AudioItem mItem;

	TrackInfoDownloadListener(Audio39303 owner, AudioItem item) {
		this.owner = owner;
		mItem = item;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(mItem, shoutcastInfo);
	}
	
	@Override
	@SuppressWarnings("synthetic-access")
	public final void onExit(String html, int exitCode) {
		// Only exit codes -3 and -1 store the returned html in lastBadHtml; any other code leaves
		// it unchanged.
		if (exitCode != -3 && exitCode != -1)
			return;

		owner.lastBadHtml = html;
	}
}
