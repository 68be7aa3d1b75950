/*
 * Opens the track-info dialog for one audio item once metadata loading ends. It closes dialog 3,
 * clears infoTask, fills the activity's trackInfo fields from the item and, when present, from the
 * metadata, then shows dialog 2 and logs an analytics event. A null result leaves artist, album
 * and year empty.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39273$17 implements MetadataListener {

	Audio39273$17(final Audio39273 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata retriever) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;

		if (retriever != null) {
			outer.trackInfoArtist = retriever.artist;
			outer.trackInfoAlbum = retriever.album;
			outer.trackInfoYear = retriever.year;
		}

		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The trackInfo fields must all be set before showDialog reads them.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingAudioItem = null;
		outer.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");
	}

	private final Audio39273 outer;
	private final AudioItem item;
}
