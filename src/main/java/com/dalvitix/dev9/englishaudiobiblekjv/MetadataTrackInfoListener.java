package com.dalvitix.dev9.englishaudiobiblekjv;

	/**
	 * Fills the owner's track-info fields from the metadata and then shows dialog 2.
	 */
	final class MetadataTrackInfoListener
		implements MetadataListener
	{
		private final AudioItem item;
		MetadataTrackInfoListener(Audio39251 owner, AudioItem item)
		{
			this.item = item;
			this.owner = owner;
		}
		private final Audio39251 owner;
		@Override
		public final void onMetadata(TrackMetadata metadata)
		{
			owner.removeDialog(3);
			owner.dismissWorkingDialog();
			
			// Fields are filled before updateTrackInfo and prepareTrackInfoDialog read them. Null
			// metadata blanks artist, album and year so values from an earlier track do not show.
			owner.trackInfoTitle =
				item.title;
			if (metadata != null)
			{
				owner.trackInfoArtist =
					metadata.artist;
				owner.trackInfoAlbum =
					metadata.album;
				owner.trackInfoYear =
					metadata.year;
			}
			else
			{
				owner.trackInfoArtist =
					"";
				owner.trackInfoAlbum =
					"";
				owner.trackInfoYear =
					"";
			}
			owner.trackInfoShoutcast =
				"";
			owner.trackInfoDescription =
				item.description;
			
			owner.updateTrackInfo();
			
			// Time to show the Track Info dialog.
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
			
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
