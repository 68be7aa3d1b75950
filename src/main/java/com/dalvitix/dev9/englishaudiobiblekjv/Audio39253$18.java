/*
 * Fallback when metadata can't be read: closes dialog 3 and shows dialog 2 with only the item's
 * title and description, leaving artist, album, year and Shoutcast blank.
 */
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

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), in the same order as the metadata path.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
