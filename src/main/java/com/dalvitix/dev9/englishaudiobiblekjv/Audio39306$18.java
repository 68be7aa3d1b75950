/*
 * Shows the track-info dialog for one item using only its title and description, with the other
 * fields blank, and logs an analytics event labelled as an error.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39306$18 implements Runnable {
    Audio39306$18(final Audio39306 audio39306, final AudioItem itemToLoad) {
        owner = audio39306;
        item = itemToLoad;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Old values are cleared and refreshed before the new fields are set, and
        // updateTrackInfoViews pushes them to the views before dialog 2 is shown.
        Audio39306.clearTrackInfo(owner);
        Audio39306.refreshTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39306.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio39306 owner;
    final AudioItem item;
}
