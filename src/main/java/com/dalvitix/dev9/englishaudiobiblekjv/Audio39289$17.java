/*
 * Receives loaded metadata for one item, dismisses dialog 3 and clears the activity's infoTask,
 * then fills the track-info fields before showing dialog 2 and logging an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39289$17 implements 
MetadataListener {
    final Audio39289 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadataLoaded(TrackMetadata result)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;        
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // left over from an earlier item.
        if(result != null)
        {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
        
		Analytics.trackEvent("Audio", "Show Track Info", 
				"MediaMetadata");

    }

    Audio39289$17(final Audio39289 this$0, final AudioItem val$item){
		
        this.this$0 = this$0;
        this.val$item = val$item;
	}
}
