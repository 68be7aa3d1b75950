/*
 * When metadata arrives for an item, removes dialog 3, clears the pending task and item, fills the
 * activity's track-info fields from the item and the metadata, shows dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39311$17 implements MetadataListener {
	final Audio39311 activity;
	final AudioItem item;

	Audio39311$17(Audio39311 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// With no metadata the fields are set to empty strings, so values from an earlier track
		// are not shown.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
