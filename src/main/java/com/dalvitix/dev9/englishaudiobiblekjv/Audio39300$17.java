/*
 * Handles the result of a metadata lookup for one item: it closes dialog 3, clears the owner's
 * pending task and item, fills the owner's track-info fields, resets the scroll position and opens
 * dialog 2, then logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39300$17 implements MetadataListener {

	Audio39300$17(Audio39300 audio39300, AudioItem audioitem) {
		owner = audio39300;
		item = audioitem;
		
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year, while title and description still come
        // from the item.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

	final AudioItem item;
	final Audio39300 owner;

}
