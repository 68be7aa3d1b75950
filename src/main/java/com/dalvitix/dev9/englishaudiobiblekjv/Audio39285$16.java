/*
 * Passes the result of a track-info lookup for one item back to Audio39285. A result goes to
 * loadTrackInfo, and an error with state -3 or -1 records the URL as lastInvalidUrl.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39285$16 implements TrackInfoTask.Listener {
  Audio39285$16(Audio39285 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  final Audio39285 audio;
  final AudioItem item;

  @Override
  public final void onTrackInfo(ShoutcastInfo result) {
    audio.loadTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int downloaderState) {
    if (downloaderState == -3
          || downloaderState == -1) {
      audio.lastInvalidUrl = url;
    }
  }
}
