/*
 * Shows track info built only from the item's title and description, with the other fields
 * blanked, then replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39254$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // access$4500 and access$4700 run before the fields are filled, access$4300 after them,
        // and dialog 2 opens only once all three are done.
        Audio39254.access$4500(this$0);
        Audio39254.access$4700(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio39254.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio39254 this$0;

    Audio39254$18(Audio39254 audio, AudioItem audioItem)
    {
        this$0 = audio;
        item = audioItem;
    }

    final AudioItem item;
}
