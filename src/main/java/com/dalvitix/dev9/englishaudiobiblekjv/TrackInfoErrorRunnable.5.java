package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Used when metadata cannot be read. It shows only the item's title and description and clears the
 * other fields so earlier values never show.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio39297 activity;
	final AudioItem item;
	
	TrackInfoErrorRunnable (Audio39297 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {

		activity.removeDialog(3);

		Audio39297.access$4500(activity);
		Audio39297.access$4700(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio39297.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
