package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file name to that file in the
 * app's files folder, and replies SAVED, CANCELLED or ERROR with the name. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set when the service is destroyed, so a save not yet written reports CANCELLED.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater. It uses AudioCacheService's channel, which
     * exists before either is started, and its own id, so that stopping it leaves the download
     * notification alone.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, buildNotification(this));
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            cache.save(getFileStreamPath(filename));
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
