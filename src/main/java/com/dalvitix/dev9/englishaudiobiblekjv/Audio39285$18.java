/*
 * Fallback when reading track info for an item fails. It removes dialog 3, clears the pending task
 * and item, and fills only title and description, leaving the other fields blank and the scroll at
 * the top. It then shows dialog 2 and logs an analytics error event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39285$18 implements Runnable {
  final Audio39285 audio;
  final AudioItem item;

  Audio39285$18(Audio39285 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info",
          "Error (AssetFileDescriptor)");
  }
}
