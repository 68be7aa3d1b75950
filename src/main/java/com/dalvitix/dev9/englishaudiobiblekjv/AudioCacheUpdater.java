package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the
 * key's item gets the downloaded file and the DOWNLOADED state, and the file is saved. The reply
 * (SAVED, CANCELLED or ERROR) carries all extras of the request. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalvitix.dev9.englishaudiobiblekjv.extra.KEY";
    private static final String EXTRA_PATH = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PATH";

    private static final String BROADCAST_SAVED = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set when the service is destroyed, so an update not yet written reports CANCELLED.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must enter the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 ||
                path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        try {
            // The registered map, else the one in the file, else a new one.
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file, null) : new AudioCacheMap(null);
            }
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            cache.setFilePath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = sourceIntent.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
