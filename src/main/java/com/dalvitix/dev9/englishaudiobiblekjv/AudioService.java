package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so that the playlist model compiles; the service area replaces this file.
 */
public class AudioService extends Service {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /** Called by a PlaylistManager after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a PlaylistManager after an expansion, with the playlist before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
