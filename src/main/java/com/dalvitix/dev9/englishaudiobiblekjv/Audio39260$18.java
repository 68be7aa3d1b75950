/*
 * Fallback that shows the track-info dialog with only the item's title and description and every
 * other field blank, after dismissing dialog 3. The state is logged right after clearing, before
 * these fields are filled. The analytics label marks this as the AssetFileDescriptor error path.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39260$18 implements Runnable {
    final Audio39260 this$0;
    final AudioItem val$item;

    Audio39260$18(Audio39260 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio39260.clearTrackInfoState(this.this$0);
        Audio39260.logTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio39260.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
