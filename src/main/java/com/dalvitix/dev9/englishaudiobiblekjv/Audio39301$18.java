/*
 * Fallback runnable that shows the same track-info dialog using only the item's title and
 * description. The analytics label records the AssetFileDescriptor error path.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39301$18 implements Runnable
{
    final Audio39301    audio;
    final AudioItem     item;

    Audio39301$18(Audio39301 audio, AudioItem item)                                  { this.audio = audio; this.item = item; }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio39301.clearTrackInfoTask(audio);
        Audio39301.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39301.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
