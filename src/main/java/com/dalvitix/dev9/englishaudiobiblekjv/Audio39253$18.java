package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39253$18 implements Runnable
{
    final Audio39253 outer;
    final AudioItem item;

    Audio39253$18(final Audio39253 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fallback used when metadata cannot be read. It shows the same info dialog with only title
     * and description, and the analytics label marks this path.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio39253.access$4500(outer);
        Audio39253.access$4700(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoNotes = "";
        outer.trackInfoDescription = this.item.description;
        Audio39253.access$4300(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
