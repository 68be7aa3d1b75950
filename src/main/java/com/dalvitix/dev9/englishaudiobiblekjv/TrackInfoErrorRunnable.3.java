package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Shows only the item's title and description, blanking the other fields so nothing from an
 * earlier track remains.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio39272 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio39272 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio39272.dismissTrackInfoLoading(this.owner);
        Audio39272.resetTrackInfoViews(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio39272.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);

        // The label sent to Analytics tells this path apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
