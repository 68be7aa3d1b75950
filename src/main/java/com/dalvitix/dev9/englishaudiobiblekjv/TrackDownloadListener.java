/*
 * A download listener tied to one item of the owner: a completed download goes with the item to
 * showTrackInfo. An error with reason -3 or -1 records its URL in lastBadHtml; other reasons are
 * ignored.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

	final class TrackDownloadListener
		implements Downloader.DownloadListener
	{
		private final AudioItem item;
		TrackDownloadListener(Audio39251 owner, AudioItem item)
		{
			this.item = item;
			this.owner = owner;
		}
		private final Audio39251 owner;
		@Override
		public final void onComplete(DownloadResult result)
		{
			owner.showTrackInfo(item, result);
		}
		@Override
		public final void onError(String url, int reason)
		{
			if (reason == -3
				|| reason == -1)
			{
				owner.lastBadHtml = url;
			}
		}
	}
