/*
 * Shows track info as a fallback with only the item's title and description, leaves the other
 * fields blank, and logs the event under the AssetFileDescriptor error label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39315$18 implements Runnable {
	final Audio39315 audio;
	final AudioItem item;

	Audio39315$18(Audio39315 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.createTrackInfoDialog();
		audio.removeTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
