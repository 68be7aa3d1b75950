/*
 * Passes a track-info task's result to Audio39301.deliverTrackInfo with the stored item. On error
 * codes -3 or -1 it records the failing path in lastBad7Html.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39301$16 implements TrackInfoTask.Listener
{
    final Audio39301    audio;
    final AudioItem     item;

    Audio39301$16(Audio39301 audio, AudioItem item) { this.audio = audio; this.item = item; }

    @Override
    public final void onTrackInfo(ShoutcastInfo result)                 { Audio39301.deliverTrackInfo(audio, item, result); }

    @Override
    public final void onError(String path, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            audio.lastBad7Html = path;
    }
}
