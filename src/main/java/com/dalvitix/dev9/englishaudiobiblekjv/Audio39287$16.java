/*
 * Forwards the results of a TrackInfoTask to the activity it was created for. A result is shown
 * for the captured item, and for error codes -3 and -1 the error text is kept in lastInvalidHtml.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39287$16 implements TrackInfoTask.Listener {
    final Audio39287 activity;
    final AudioItem item;

    Audio39287$16(Audio39287 audio39287, AudioItem audioitem)
    {
        this.activity = audio39287;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int errorCode)
    {
        // keep the response for error codes -3 and -1
        if(errorCode == -3 || errorCode == -1)
        {
            activity.lastInvalidHtml = s;
        }
    }
}
