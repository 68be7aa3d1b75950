/*
 * Fills the owning screen's track-info fields from the loaded metadata of one item, then removes
 * dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39283$17 implements MetadataListener {
	final Audio39283 outer;
	final AudioItem item;

	Audio39283$17(Audio39283 audio39283, AudioItem audioitem) {
		super();
		outer = audio39283;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		outer.removeDialog(3);
		outer.infoLoader = null;
		outer.trackInfoTitle = item.title;
		if (trackmetadata != null) {
			outer.trackInfoArtist = trackmetadata.artist;
			outer.trackInfoAlbum = trackmetadata.album;
			outer.trackInfoYear = trackmetadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// Cleared so the dialog is not tied to an earlier item.
		outer.trackInfoItem = null;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
