/*
 * A Runnable run on the owner after track info could not be loaded. It removes dialog 3 and clears
 * the pending load, then fills the track-info fields from the item's own title and description
 * with the other fields blank, and opens the track-info dialog.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

	final class ShowTrackInfoErrorTask
		implements Runnable
	{
		private final AudioItem item;
		ShowTrackInfoErrorTask(Audio39251 owner, AudioItem item)
		{
			this.item = item;
			this.owner = owner;
		}
		private final Audio39251 owner;
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.infoLoadTask = null;
			owner.pendingTrackItem = null;
			
			owner.trackInfoTitle =
				item.title;
			owner.trackInfoArtist =
				"";
			owner.trackInfoAlbum =
				"";
			owner.trackInfoYear =
				"";
			owner.trackInfoShoutcast =
				"";
			owner.trackInfoDescription =
				item.description;
			
			// Resets the scroll position so the dialog opens at the top.
			owner.trackInfoScrollY = 0;
			
			// Show the Track Info dialog.
			owner.showingTrackInfo = true;
			owner.showDialog(2);
			
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
