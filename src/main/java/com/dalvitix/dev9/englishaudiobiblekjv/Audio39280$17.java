/*
 * Callback for one item's metadata load. It closes dialog 3, clears metadataTask and pendingItem,
 * fills the track fields from the item and the metadata, resets the scroll, opens dialog 2 and
 * logs an analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39280$17 implements MetadataListener {
   final Audio39280 audio;
   final AudioItem item;

   Audio39280$17(Audio39280 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      this.audio.metadataTask = null;
      this.audio.trackTitle = this.item.title;
      // Null metadata blanks artist, album and year, so values from a previously shown track do
      // not remain.
      if(metadata != null) {
         this.audio.trackArtist = metadata.artist;
         this.audio.trackAlbum = metadata.album;
         this.audio.trackYear = metadata.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
