/*
 * Swaps dialog 3 for dialog 2 on the outer Audio39259. The track info fields are filled from the
 * item's title and description, with artist, album, year and Shoutcast cleared, and the event is
 * logged under an error label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39259$18 implements Runnable {
    final Audio39259 outer;
    final AudioItem item;

    Audio39259$18(final Audio39259 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio39259.access$4500(outer);
        Audio39259.access$4700(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio39259.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
