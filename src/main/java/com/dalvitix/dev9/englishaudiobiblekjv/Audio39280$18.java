/*
 * Fallback that shows track info using only the item's title and description. It closes dialog 3,
 * clears the task and pending item, blanks artist, album, year and Shoutcast, resets the scroll,
 * opens dialog 2 and logs the error case.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39280$18 implements Runnable {
   final Audio39280 audio;
   final AudioItem item;

   Audio39280$18(Audio39280 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.metadataTask = null;
      this.audio.pendingItem = null;
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
