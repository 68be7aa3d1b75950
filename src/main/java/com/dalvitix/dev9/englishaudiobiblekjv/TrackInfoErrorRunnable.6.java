/*
 * Removes dialog 3 from the owner and fills the track-info fields from the item alone. Title and
 * description come from the item, while artist, album, year and shoutcast are blanked. It then
 * binds the views, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio39299 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio39299 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio39299.hideTrackInfoProgress(owner);
        Audio39299.clearTrackInfoViews(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The fields are all set first, so the bound views show the new values.
        Audio39299.bindTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info","Error (AssetFileDescriptor)");
    }
}
