/*
 * Shows track info with only the item's title and description when no metadata is available,
 * closing dialog 3, opening dialog 2 and logging an error-labelled analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39275$18 implements Runnable {
    final Audio39275 outer;

    final AudioItem item;

    Audio39275$18(Audio39275 audio39275, AudioItem audioItem) {
        outer = audio39275;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.clearTrackInfo();
        // The view is refreshed right after clearing, before the new values and the
        // showingTrackInfo flag are set.
        outer.refreshTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
