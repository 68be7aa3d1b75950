package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Fallback when metadata cannot be read: shows dialog 2 with only the item's title and
 * description.
 */
final class Audio39277$18
implements Runnable
{
    final Audio39277 this$0;
    final AudioItem val$audio;

    Audio39277$18(Audio39277 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$audio = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio39277.resetTrackInfo(this.this$0);
        // Here refresh runs before the fields are filled and before trackInfoRequested is set, the
        // reverse of the metadata path.
        Audio39277.refreshTrackInfo(this.this$0);

        this.this$0.trackTitle = val$audio.title;
        this.this$0.trackAlbum = "";
        this.this$0.trackArtist = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = val$audio.description;

        Audio39277.applyTrackInfo(this.this$0);
        this.this$0.trackInfoRequested = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent(
                "Audio", "Show Track Info", "Error (AssetFileDescriptor)"
                );
    }
}
