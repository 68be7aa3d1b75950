/*
 * Fallback that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and Shoutcast, then logs an error-labelled analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39265$18
implements Runnable {
    final /* synthetic */ Audio39265 outer;
    final /* synthetic */ AudioItem item;

    Audio39265$18(Audio39265 audio39265, AudioItem audioItem) {
        this.outer = audio39265;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio39265.access$4500(this.outer);
        // Unlike the metadata path, access$4700 runs here before the fields are filled.
        Audio39265.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio39265.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
