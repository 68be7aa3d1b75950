/*
 * Listener that hands a track-info result for one item to its Audio39293 screen, and on error
 * keeps the returned HTML only for two response codes.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39293$16 implements com.dalvitix.dev9.englishaudiobiblekjv.TrackInfoTask
.Listener {
    final Audio39293 audio;
    final AudioItem item;

    Audio39293$16(final Audio39293 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final com.dalvitix.dev9.englishaudiobiblekjv.ShoutcastInfo trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String trackInfoHtml, final int responseCode) {
        // Any other code leaves lastInfoHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastInfoHtml = trackInfoHtml;
        }
    }

}
