/*
 * Shows the track-info dialog for one item with only its title and description filled in, after
 * removing dialog 3, and logs an analytics event marking the error case.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39283$18 implements Runnable {
	final Audio39283 outer;
	final AudioItem item;

	Audio39283$18(Audio39283 audio39283, AudioItem audioitem) {
		super();
		outer = audio39283;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio39283.access$4500(outer);
		Audio39283.access$4700(outer);
		outer.trackInfoTitle = item.title;
		// Artist, album, year and the stream field are emptied so nothing from an earlier item
		// remains in the dialog.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio39283.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
