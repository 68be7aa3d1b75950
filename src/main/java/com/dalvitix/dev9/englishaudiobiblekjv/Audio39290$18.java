/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * the other fields empty, and logs the event under an AssetFileDescriptor error label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39290$18 implements Runnable {
    final /* synthetic */ Audio39290 this$0;
    final /* synthetic */ AudioItem val$info;

    Audio39290$18(final Audio39290 this$0, final AudioItem val$info) {
        this.this$0 = this$0;
        this.val$info = val$info;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // initTrackInfo and cacheTrackInfo run before the fields are set, and prepareTrackInfo
        // runs after them, before dialog 2 is shown.
        this.this$0.initTrackInfo();
        this.this$0.cacheTrackInfo();
        this.this$0.trackInfoTitle = this.val$info.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$info.description;
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
