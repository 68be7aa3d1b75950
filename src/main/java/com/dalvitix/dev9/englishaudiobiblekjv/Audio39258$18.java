/*
 * Fallback used when an item's metadata cannot be read. It follows the metadata path but shows
 * only the item's title and description, with artist, album and year left blank, and logs the
 * error case.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39258$18 implements Runnable {
    final Audio39258 owner;
    final AudioItem val$item;

    Audio39258$18(Audio39258 audio39258, AudioItem audioItem) {
        owner = audio39258;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.dismissTrackInfoLoading();
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
