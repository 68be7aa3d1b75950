/*
 * Shows track info for one AudioItem without metadata: it clears the loader and pending item,
 * takes title and description from the item, leaves the other fields empty, removes dialog 3,
 * shows dialog 2 and logs an event labelled as an error case.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39292$18 implements Runnable {
   Audio39292$18(Audio39292 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoLoader = null;
      this.owner.pendingItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Audio39292 owner;

   final AudioItem item;
}
