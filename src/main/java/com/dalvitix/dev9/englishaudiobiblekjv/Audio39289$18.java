/*
 * Fallback that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and Shoutcast text, after dismissing dialog 3 and clearing the pending task
 * and item.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39289$18 implements 
Runnable {
    final Audio39289 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        
		// This event label keeps this path apart from the metadata path in Audio39289$17.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39289$18(final Audio39289 this$0, final AudioItem val$item){
		
        this.this$0 = this$0;
        this.val$item = val$item;
	}
}
