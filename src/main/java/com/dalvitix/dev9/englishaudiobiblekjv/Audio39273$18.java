/*
 * Fallback that opens the track-info dialog for one audio item with only its title and
 * description. It closes dialog 3 and clears infoTask and pendingAudioItem; the other fields are
 * emptied so values from an earlier track do not show.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39273$18 implements Runnable {

	Audio39273$18(final Audio39273 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingAudioItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Audio39273 outer;
	private final AudioItem item;
}
