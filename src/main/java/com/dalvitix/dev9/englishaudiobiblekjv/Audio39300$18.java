/*
 * Shows track info from the item alone: it closes dialog 3, hides progress, takes title and
 * description from the item with the other fields blank, opens dialog 2 and logs the failure path.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39300$18 implements Runnable {

	Audio39300$18(Audio39300 audio39300, AudioItem audioitem) {
		owner = audio39300;
		item = audioitem;
		
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

	final AudioItem item;
	final Audio39300 owner;

}
