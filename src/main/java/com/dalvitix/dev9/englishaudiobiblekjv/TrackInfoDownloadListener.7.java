/*
 * Hands a finished stream-info download to the activity for display; on error codes -3 or -1 it
 * keeps the returned HTML in lastBadHtml, and other codes change nothing.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio39278 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio39278 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(final ShoutcastInfo
			info)
	{
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onDownloadError(final String html, final int
			responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
			activity.lastBadHtml = html;
	}
}
