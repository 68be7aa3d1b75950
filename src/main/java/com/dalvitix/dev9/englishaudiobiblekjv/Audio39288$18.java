/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast blanked, and logs the event under the AssetFileDescriptor error label.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

final class Audio39288$18 implements Runnable {

final Audio39288 owner;
final AudioItem item;

Audio39288$18(Audio39288 audio39288, AudioItem audioitem) {
    owner = audio39288;
    item = audioitem;
}

@Override
public final void run() {
    owner.removeDialog(3);
    Audio39288.access$4500(owner);
    Audio39288.access$4700(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio39288.access$4300(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
