/*
 * Runs when metadata for one item has loaded. It removes dialog 3 and the progress indicator, then
 * takes title and description from the item and artist, album and year from the metadata. These
 * three are empty strings when metadata is null, and the shoutcast field is always cleared. It
 * then refreshes the views, resets state, marks the info as showing, opens dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39285$17
      implements
        MetadataListener {
  final Audio39285 audio;
  final AudioItem item;

  Audio39285$17(Audio39285 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    audio.removeDialog(3);
    audio.dismissTrackInfoProgress();
    audio.trackInfoTitle = item.title;
    if (metadata != null) {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoYear = metadata.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.resetTrackInfoState();
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info",
          "MediaMetadata");
  }
}
