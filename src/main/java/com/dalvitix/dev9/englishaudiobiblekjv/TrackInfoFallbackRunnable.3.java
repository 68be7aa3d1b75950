/*
 * Fallback when track details can't be read: closes dialog 3, resets and refreshes the info panel,
 * fills only the title and description from the item, blanks the other fields, then shows dialog 2
 * and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio39286 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio39286 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.refreshTrackInfoPanel();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after all six fields are assigned, so the text reflects the item's values.
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
