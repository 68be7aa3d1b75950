/*
 * Listener for one item's track-info request. A result is passed to showTrackInfo with that item.
 * An error with status -3 or -1 records the page in lastBadPage, and any other status is ignored.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39280$16 implements TrackInfoTask.Listener {
   final Audio39280 audio;
   final AudioItem item;

   Audio39280$16(Audio39280 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(ShoutcastInfo result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String page, int status) {
      if(status == -3 || status == -1) {
         this.audio.lastBadPage = page;
      }

   }
}
