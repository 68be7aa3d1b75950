package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into a new map, registers the map with
 * AudioCacheService under the file name, and then replies LOADED. A missing file replies
 * FILE_NOT_FOUND, a damaged one ERROR. Every reply carries the name and the merge flag of the
 * request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.ERROR";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /**
     * Set when the service is destroyed, so a map read too late is not registered.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap cache = AudioCacheMap.load(file, null);
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
                return;
            }
            // The service looks the map up by name when the reply arrives.
            AudioCacheService.registerCache(filename, cache);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        localBroadcastManager.sendBroadcast(intent);
    }
}
