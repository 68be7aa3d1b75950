/*
 * Opens the same track-info dialog as Audio39250$17 without metadata: only the item's title and
 * description are filled, artist, album, year and the shoutcast field are blanked, and the
 * analytics label records an AssetFileDescriptor error.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39250$18 implements Runnable {
    final Audio39250 this$0;
    final AudioItem val$item;

    Audio39250$18(Audio39250 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio39250.access$4500(this$0);
        Audio39250.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39250.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
