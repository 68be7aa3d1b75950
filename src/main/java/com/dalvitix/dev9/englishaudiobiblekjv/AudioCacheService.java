/*
 * Android service that keeps a map of audio items keyed by source URI, with a status, a local file
 * path and a downloaded flag for each, and that starts downloads, deletions, saves and loads of
 * that map and reports each outcome to the rest of the app as local broadcasts. Requests arrive as
 * start intents in onStartCommand or as direct calls on the public methods. The work is handed by
 * intent to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and four
 * receivers registered in onCreate take their result broadcasts back. The map in use (cache)
 * belongs to a named cache file (currentFile), and a static registry lets any map be found by that
 * name. Status changes stamp lastChangeTime; a save starts when that stamp is newer than
 * lastSaveTime, checked when the last active download ends and when the service is destroyed,
 * while a foreground notification is shown as long as downloads are counted as active.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements MetadataLoader {

    /**
     * Actions that onStartCommand compares against the incoming intent; ACTION_START and
     * ACTION_SET_ITEM do no work beyond getting the service started.
     */
    private static final String ACTION_START             = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.START";
    private static final String ACTION_SET_ITEM          = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD          = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE            = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE";
    private static final String ACTION_SAVE_CACHE        = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE        = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.LOAD_CACHE";

    /**
     * Several of these keys have the same string as a key further down, e.g. EXTRA_FILENAME,
     * EXTRA_SAVE_CACHE_FILENAME and EXTRA_LOAD_CACHE_FILENAME are all the same FILENAME key, so a
     * value put under one name is read back under another.
     */
    private static final String EXTRA_OVERWRITE          = "com.dalvitix.dev9.englishaudiobiblekjv.extra.OVERWRITE";
    private static final String EXTRA_FROM_URI           = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI";
    private static final String EXTRA_TO_PATH            = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TO_PATH";
    private static final String EXTRA_FILENAME           = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FILENAME";
    private static final String EXTRA_FILE               = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE      = "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED    = "com.dalvitix.dev9.englishaudiobiblekjv.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE   = "com.dalvitix.dev9.englishaudiobiblekjv.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUTOPLAY           = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT    = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT";

    /**
     * Actions of the local broadcasts this service sends to the app; each carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_DOWNLOADED     = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING    = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED        = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_SAVED          = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED      = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED         = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ERROR          = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE  = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Keys for FileDownloader requests and results. EXTRA_DOWNLOAD_CACHE_FILENAME has no twin
     * among the general keys and names the cache file that a download was started for.
     */
    private static final String EXTRA_DOWNLOAD_CACHE_FILENAME    = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_DOWNLOAD_OVERWRITE         = "com.dalvitix.dev9.englishaudiobiblekjv.extra.OVERWRITE";
    private static final String EXTRA_DOWNLOAD_FROM_URI          = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI";
    private static final String EXTRA_DOWNLOAD_TO_PATH           = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TO_PATH";
    private static final String EXTRA_DOWNLOAD_ACCEPT_HEADER     = "com.dalvitix.dev9.englishaudiobiblekjv.extra.ACCEPT_HEADER";
    private static final String EXTRA_DOWNLOAD_AUTOPLAY          = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY";
    private static final String EXTRA_DOWNLOAD_AUTOPLAY_INTENT   = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_DOWNLOAD_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev9.englishaudiobiblekjv.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_DOWNLOAD_TIMESTAMP         = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TIMESTAMP";
    private static final String EXTRA_DOWNLOAD_PROGRESS_BYTES    = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PROGRESS_BYTES";
    private static final String EXTRA_DOWNLOAD_TOTAL_BYTES       = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TOTAL_BYTES";
    private static final String EXTRA_DOWNLOAD_ERROR_MESSAGE     = "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE";

    /**
     * This and the other FileDownloader broadcast actions below are what FileDownloaderReceiver
     * listens for.
     */
    private static final String BROADCAST_DOWNLOAD_DOWNLOADED    = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Used as the action of a startService intent to FileDownloader, not as a broadcast.
     */
    private static final String BROADCAST_DOWNLOAD_ACTION_CANCEL = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOAD_PROGRESS      = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.PROGRESS";

    private static final String BROADCAST_DOWNLOAD_DOWNLOADING   = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOAD_CANCELLED     = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOAD_ERROR         = "com.dalvitix.dev9.englishaudiobiblekjv.FileDownloader.broadcast.ERROR";

    /**
     * The saver result broadcasts carry the saved cache name under the shared FILENAME key.
     */
    private static final String EXTRA_SAVE_CACHE_FILENAME        = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FILENAME";
    private static final String BROADCAST_SAVE_SAVED             = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_SAVE_CANCELLED         = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_SAVE_ERROR             = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheSaver.broadcast.ERROR";

    /**
     * EXTRA_LOAD_STATUS is also the key under which broadcastStatusChanged puts the status name.
     */
    private static final String EXTRA_LOAD_MERGE_AND_DELETE      = "com.dalvitix.dev9.englishaudiobiblekjv.extra.MERGE_AND_DELETE";
    private static final String EXTRA_LOAD_CACHE_FILENAME        = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FILENAME";
    private static final String EXTRA_LOAD_STATUS                = "com.dalvitix.dev9.englishaudiobiblekjv.extra.STATUS";
    private static final String BROADCAST_LOAD_LOADED            = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_LOAD_CANCELLED         = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOAD_ERROR             = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.ERROR";
    private static final String BROADCAST_LOAD_FILE_NOT_FOUND    = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /**
     * EXTRA_UPDATE_KEY carries the source URI of a finished download and EXTRA_UPDATE_PATH its
     * local file path; the updater's result broadcasts use the same two keys.
     */
    private static final String ACTION_UPDATE_SET_DOWNLOADED     = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_UPDATE_KEY                 = "com.dalvitix.dev9.englishaudiobiblekjv.extra.KEY";
    private static final String EXTRA_UPDATE_PATH                = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PATH";
    private static final String BROADCAST_UPDATE_SAVED           = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_UPDATE_CANCELLED       = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_UPDATE_ERROR           = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Static registry from cache file name to map, created lazily as a ConcurrentHashMap; being
     * static, it outlives any one instance of the service.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;
    /**
     * Set in onCreate; every broadcast method below depends on it being set.
     */
    LocalBroadcastManager localBroadcastManager = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Name of the cache file the map in use belongs to; the empty string means no file has been
     * chosen yet.
     */
    private String currentFile = "";
    /**
     * Last time a status change or a load touched the map; compared against lastSaveTime to decide
     * whether a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * A cache file name whose load waits for the pending save to finish; the saver receiver loads
     * it and clears it.
     */
    private String pendingFile = "";
    /**
     * Name of the load in progress; it stops duplicate loads of the same name and matches loader
     * results to this service's request.
     */
    private String pendingLoadName;
    /**
     * Name of the save in progress; startSave refuses a second save of the same name until the
     * saver receiver clears it.
     */
    private String pendingSaveName;
    /**
     * Source URIs of downloads this service is tracking; kept null whenever it would be empty, so
     * every reader must check for null.
     */
    private Set<String> queuedFiles;
    /**
     * Count of downloads still counted as running; it rises in startDownload, falls as each ends,
     * and is clamped at zero before the notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * One builder shared by the foreground notification and all later progress updates; made
     * lazily by getNotificationBuilder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional extra listener that is told about each status change after the broadcast is sent.
     */
    private MetadataLoader.StatusCallback statusListener = null;

    /**
     * Listener set as statusListener on whichever map becomes the one in use, so that every status
     * change of that map reaches this service.
     */
    private StatusCallback cacheListener = new MetadataLoader.StatusCallback() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // This stamp is what makes hasUnsavedChanges true, so any status change marks the map
            // as needing a save.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Turns a map's file-deletion result into either a DELETED broadcast or an error broadcast
     * that includes the path.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {

        @Override
        public final void onFileDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map in use; setCurrentFile and a merge-and-delete load replace it, and onDestroy sets it
     * to null, which is why the public methods check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheMapListener);

    /**
     * Saves the map in use to currentFile only when a change is newer than the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            // startSave returns at once when currentFile is empty or a save of that name is still
            // pending.
            startSave(currentFile, cache);
        }
    }

    /**
     * Saves without checking for changes, as changeFile needs before leaving a file.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Handles FileDownloader broadcasts: each one updates the item's status, and the DOWNLOADED,
     * CANCELLED and ERROR results also release a count from activeDownloads. A finished download
     * that belongs to another cache file is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_DOWNLOAD_CACHE_FILENAME);
            // A download belongs to the current file when the cache name it was started under
            // matches; the map is still told about other downloads it tracks.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));
            if (BROADCAST_DOWNLOAD_DOWNLOADING.equals(action)) {
                String fromPath = intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI);
                // Only a non-empty URI that belongs to the current file or is tracked by the map
                // is acted on; other broadcasts are ignored.
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrentFile || cache.isTracked(fromPath))) {
                    String toPath = intent.getStringExtra(EXTRA_DOWNLOAD_TO_PATH);
                    cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);
                    // Adding to the queue set has no effect when the URI is already there, so a
                    // download started by startDownload is not added twice.
                    addQueued(fromPath);
                    broadcastDownloading(fromPath, toPath);
                }
            }
            // A finished download: the map records it, autoplay is started if asked for, the URI
            // leaves the queue and, if it was counted, the active count falls.
            if (BROADCAST_DOWNLOAD_DOWNLOADED.equals(action)) {
                String fromPath = intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI);
                if (fromPath != null && fromPath.length() > 0) {
                    // When the download belongs to another cache file but the current map also
                    // tracks the URI, both this block and the updater request further down run.
                    if (isCurrentFile || cache.isTracked(fromPath)) {
                        String toPath = intent.getStringExtra(EXTRA_DOWNLOAD_TO_PATH);
                        // The downloaded flag is set before the status, so a listener told of
                        // DOWNLOADED already sees the flag.
                        cache.setDownloaded(fromPath, true);
                        cache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay flag and PendingIntent come back in the broadcast under the
                        // same keys startDownload put them in.
                        if (intent.getBooleanExtra(EXTRA_DOWNLOAD_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    EXTRA_DOWNLOAD_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Must be worked out before the URI is removed from queuedFiles, since
                        // isQueued would be false afterwards.
                        boolean countAsExplicitlyQueued = isCurrentFile || isQueued(fromPath);
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromPath);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(fromPath, toPath);
                        if (countAsExplicitlyQueued) {
                            activeDownloads--;
                            // Clamping keeps the counter at zero when more end results arrive than
                            // starts were counted; at zero any unsaved change is saved and the
                            // notification removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // If not the current file then ask the AudioCacheUpdater to
                    // record the download in the other cache file.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra(EXTRA_DOWNLOAD_TO_PATH);
                        // The updater request is only sent when the cache name, the URI and the
                        // local path are all non-empty.
                        if ( filename != null && !filename.isEmpty() &&
                                fromPath != null && !fromPath.isEmpty() &&
                                toPath != null && !toPath.isEmpty() ) {
                            final Intent updaterIntent = new Intent(
                                    ACTION_UPDATE_SET_DOWNLOADED, null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class );
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied first,
                                // including the autoplay keys, and the three keys below are then
                                // written so they hold the values checked above.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_DOWNLOAD_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_UPDATE_KEY, fromPath);
                            updaterIntent.putExtra(EXTRA_UPDATE_PATH, toPath);
                            // Uses startForegroundService so the request can start while the app
                            // is in the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress updates only touch the notification; the map and the counters are left as
            // they are.
            if (BROADCAST_DOWNLOAD_PROGRESS.equals(action)) {
                String fromPath = intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI);
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrentFile || cache.isTracked(fromPath))) {
                    long progress = intent.getLongExtra(EXTRA_DOWNLOAD_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_DOWNLOAD_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_DOWNLOAD_TO_PATH);
                    // Shows just the file name, e.g. "/data/audio/gen1.mp3" gives "gen1.mp3"; a
                    // backslash is only looked for when there is no slash, and a path with neither
                    // is shown whole.
                    String filenameOnly = "";
                    if (toPath != null) {
                        int separatorPos = toPath.lastIndexOf('/');
                        if (separatorPos < 0) {
                            separatorPos = toPath.lastIndexOf('\\');
                        }
                        if (separatorPos >= 0) {
                            filenameOnly = toPath.substring(separatorPos+1);
                        } else {
                            filenameOnly = toPath;
                        }
                    }

                    // Uses the same notification id as startForeground, so the progress replaces
                    // the content of the foreground notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }
            // The item is set to CANCELLED even when it is not in the queue, but the active count
            // only falls for the current file or a queued URI.
            if (BROADCAST_DOWNLOAD_CANCELLED.equals(action)) {
                String fromPath = intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI);
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrentFile || cache.isTracked(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.CacheState.CANCELLED);
                    // Same release steps as for a finished download: leave the queue, drop the
                    // count, and at zero save and stop the foreground state.
                    if (isCurrentFile || isQueued(fromPath)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromPath);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An error is reported with the downloader's message when one is given, otherwise with
            // the generic error broadcast that has an empty file key.
            if (BROADCAST_DOWNLOAD_ERROR.equals(action)) {
                String fromPath = intent.getStringExtra(EXTRA_DOWNLOAD_FROM_URI);
                if (fromPath != null && fromPath.length() > 0 &&
                        (isCurrentFile || cache.isTracked(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(EXTRA_DOWNLOAD_ERROR_MESSAGE);
                    // This broadcast carries only the message, with no EXTRA_FILE key, unlike
                    // broadcastErrorMessage.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isQueued(fromPath)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromPath);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver results against pendingSaveName, so results for saves this service did not
     * start are ignored; saved, cancelled and error each end the pending save and then start any
     * load left waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_SAVE_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_SAVE_CACHE_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Only a confirmed save moves lastSaveTime, so a cancelled or failed save
                    // leaves hasUnsavedChanges true and a later check tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the name lets startSave accept the next save of this file.
                    pendingSaveName = "";
                    // The waiting load starts only after the save has ended, so the file is not
                    // read while it is still being written.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if (BROADCAST_SAVE_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_SAVE_CACHE_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if (BROADCAST_SAVE_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_SAVE_CACHE_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge-and-delete load folds a map from another cache file into the
     * one in use and deletes that file; a normal load is only taken when it is for the current
     * file and makes the loaded map the one in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_LOAD_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_LOAD_CACHE_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The merge flag comes back under the same key mergeAndDelete put it in.
                    if (intent.getBooleanExtra(EXTRA_LOAD_MERGE_AND_DELETE, false)) {
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            // The map for the loaded name is looked up in the static registry;
                            // when none is found nothing is merged and no LOADED broadcast is
                            // sent.
                            AudioCacheMap otherCache = findCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    // The adopted map is re-wired to this service's listeners
                                    // before it replaces cache, so its later changes reach this
                                    // service.
                                    otherCache.downloadListener = cacheMapListener;
                                    otherCache.statusListener = cacheListener;
                                    // Items of the map in use are merged into the loaded map, so
                                    // nothing tracked before the load is lost.
                                    if (otherCache != cache && cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                    cache = otherCache;
                                    // The merged map is registered under the current file's name.
                                    // E.g. with currentFile "a" and loaded "b": b's map takes in
                                    // a's items, becomes cache and is filed under "a", while "b"
                                    // is removed below.
                                    registerCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not used.
                                File merged = getFileStreamPath(filename);
                                final String filePath = merged.getAbsolutePath();
                                if (merged.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {

                                                @Override
                                                public final void onResult(boolean deleted) {
                                                }
                                            }
                                    );
                                    task.execute(filePath);
                                }
                                // Flagging the name as not found makes later mergeAndDelete calls
                                // for it skip the load.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // The merged items are not yet saved to the current file, so the
                                // change stamp makes the next save check write them.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                // Returning here skips the other action checks for this broadcast.
                                return;
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // setCurrentFile finds the map registered for this name and adopts it,
                        // merging in the items of the map that was in use.
                        setCurrentFile(filename, true);
                        // A load waiting for this same name has just been served, so it is
                        // dropped.
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // The load is finished, so loadFile may request this name again.
                        pendingLoadName = "";
                    }
                }
            }
            // Only the load this service is waiting for is reported as cancelled and cleared.
            if (BROADCAST_LOAD_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_LOAD_CACHE_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            }
            // A missing file on a merge-and-delete load is only flagged, so it is not asked for
            // again; on a normal load it is an error when it is the pending load.
            if (BROADCAST_LOAD_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_LOAD_CACHE_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_LOAD_MERGE_AND_DELETE, false);
                // markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            // Errors during a merge-and-delete load are not reported; the pending load is left
            // alone because a merge load never sets pendingLoadName.
            if (BROADCAST_LOAD_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_LOAD_CACHE_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_LOAD_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file;
     * the item key here is the source URI, not a cache file name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BROADCAST_UPDATE_SAVED.equals(action)) {
                // Despite the variable name this holds the source URI that was put under
                // EXTRA_UPDATE_KEY in the updater request.
                String filename = intent.getStringExtra(EXTRA_UPDATE_KEY);
                if (filename != null && filename.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_UPDATE_PATH);
                    // EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT have the same strings as the
                    // downloader keys copied into the updater request, so the autoplay details
                    // travel through the updater when its broadcast includes them.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // Only a download this service queued releases a count; the DOWNLOADED
                    // broadcast is sent in both branches.
                    if (isQueued(filename)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(filename);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(filename, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(filename, toPath);
                    }
                }
            }
            // Cancellation and error results from the updater only release the queue entry and the
            // count; the app receives no broadcast for them.
            if (BROADCAST_UPDATE_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_UPDATE_KEY);
                if (filename != null && filename.length() > 0 && isQueued(filename)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(filename);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if (BROADCAST_UPDATE_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_UPDATE_KEY);
                if (filename != null && filename.length() > 0 && isQueued(filename)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(filename);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry, so registerCache(name,
     * null) unregisters a name.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0) {
            return;
        }
        // The registry is created on first use; ConcurrentHashMap also rejects null keys and
        // values, which the checks above keep out.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(name, cache);
            } else {
                cacheMaps.remove(name);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap findCache(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Asks AudioCacheLoader to read the named cache file; the result arrives at
     * AudioCacheLoaderReceiver. A name already pending or empty is ignored.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Set before the loader starts so that the result broadcast, and any repeated request,
            // can be matched against it.
            pendingLoadName = filename;
            startService(intent);
            // A load queued in pendingFile for this same name is now under way, so it is cleared.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Requests a merge-and-delete load of another cache file unless it was flagged as not found or
     * is the current file; the merge itself happens in the loader receiver. The name must be
     * non-null.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The same preferences file and "notfound_" prefix that markNotFound writes.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Registers the map under the name and starts AudioCacheSaver; does nothing for an empty name,
     * a null map, or a name whose save is still pending.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null ||
                filename.equals(pendingSaveName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering first means findCache(filename) returns this map while the save runs.
        registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Recorded so the saver receiver only acts on this save's result and further saves of the
        // name are refused until then.
        pendingSaveName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered for the name, a fresh one is registered and filled from disk.
     * Otherwise the registered map is adopted. Either way it optionally absorbs the items of the
     * map in use and is re-wired to this service's listeners.
     */
    private void setCurrentFile(String filename, boolean copyExistingItems) {
        AudioCacheMap otherCache = findCache(filename);
        if (otherCache == null) {
            AudioCacheMap previousCache = cache;
            cache = new AudioCacheMap(cacheMapListener);
            cache.statusListener = cacheListener;
            if (copyExistingItems && previousCache != null) {
                cache.mergeFrom(previousCache);
            }
            // The fresh map is registered before loadFile starts, so findCache finds it when the
            // LOADED broadcast comes back.
            registerCache(filename, cache);
            // Try to load any existing file
            loadFile(filename);
        } else {
            otherCache.downloadListener = cacheMapListener;
            otherCache.statusListener = cacheListener;
            if (copyExistingItems && cache != null && otherCache != cache) {
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
        }
        // currentFile changes only at the end, so a LOADED result that arrives later matches the
        // new name in the loader receiver.
        currentFile = filename;
    }

    /**
     * Switches the map in use to another cache file; the name must be non-null and a blank name or
     * the current name is ignored.
     */
    public final void changeFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        // With no map in use the code falls through to setCurrentFile without copying items.
        if (cache == null) {
            // do nothing
        } else if (filename.equals(currentFile)) {
            return;
        } else if (currentFile == null || currentFile.length() <= 0) {
            // Items tracked before any file was chosen are carried into the new file's map.
            setCurrentFile(filename, true);
            return;
        } else {
            // The outgoing map stays registered under its old name and is saved there before the
            // switch; the new file then starts without the old items.
            registerCache(currentFile, cache);
            saveCache(currentFile);
        }
        setCurrentFile(filename, false);
    }

    /**
     * E.g. a change stamped at 1000 ms and a confirmed save at 900 ms gives true; a new save at
     * 1200 ms makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Creates the set on first use; ArraySet suits the small number of downloads queued at once.
     */
    private void addQueued(String key) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(key);
    }

    /**
     * False when the set is null, which is how an empty queue is stored.
     */
    final boolean isQueued(String fromPath) {
        return (queuedFiles != null && fromPath != null && queuedFiles.contains(fromPath));
    }

    /**
     * Plain download: uses the cached file when one exists, with no autoplay.
     */
    public final boolean download(final String fromPath) {
        return startDownload(fromPath, false, false, null);
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on Android O and later;
     * setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download of fromPath into the cache directory and returns true when one is started,
     * is already queued, or a cached copy is found. Returns false when there is no map, the URI is
     * empty or CacheSettings.isDownloadAllowed() returns false.
     */
    public final boolean startDownload(final String fromPath, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already queued is not started a second time and is not counted again.
        if (isQueued(fromPath)) {
            return true;
        }
        if (cache != null) {
            if (fromPath != null && fromPath.length() > 0) {
                // overwrite only decides whether this cached-copy check is skipped; a cached item
                // whose file is missing on disk falls through and is downloaded again.
                if (!overwrite && cache.isCached(fromPath)) {
                    final String toPath = cache.getFilePath(fromPath);
                    // getFilePath must return a non-null path for a cached item here, since File
                    // does not accept null.
                    if (new File(toPath).exists()) {
                        cache.setStatus(fromPath, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromPath, toPath);
                        return true;
                    }
                }
                // Nothing is queued, counted or started when this returns false.
                if (CacheSettings.isDownloadAllowed()) {
                    cache.setStatus(fromPath, CacheItem.CacheState.QUEUED);
                    // The cache directory is created if needed; mkdirs does nothing when it
                    // already exists.
                    File dirCheck = new File(cache.getDirectory());
                    dirCheck.mkdirs();
                    // A new target path is recorded in the map before the request is built, so the
                    // request and the map agree on it.
                    String tempPath = cache.createFilePath(fromPath);
                    cache.setFilePath(fromPath, tempPath);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromPath);
                    intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromPath));
                    // Filter for audio MIME types
                    intent.putExtra(EXTRA_DOWNLOAD_ACCEPT_HEADER, "audio/*");
                    // Pass AutoPlay info
                    intent.putExtra(EXTRA_DOWNLOAD_AUTOPLAY, autoplay);
                    // The current file's name goes with the request, so the result can be routed
                    // to AudioCacheUpdater if the user has switched files by the time it finishes.
                    intent.putExtra(EXTRA_DOWNLOAD_CACHE_FILENAME, currentFile);
                    intent.putExtra(EXTRA_DOWNLOAD_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_DOWNLOAD_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader always receives false here, whatever overwrite was passed in.
                    intent.putExtra(EXTRA_DOWNLOAD_OVERWRITE, false);
                    // Reject HTML responses
                    ArrayList<String> excludeTypes = new ArrayList<String>();
                    excludeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_DOWNLOAD_UNACCEPTABLE_MIME_TYPES,
                            excludeTypes);
                    // The content text is reset so a file name from an earlier progress update is
                    // not shown.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count rises before the service goes to the foreground, so that every
                    // result that lowers it later was counted here.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Queued after the request is sent; the DOWNLOADING broadcast adds the URI
                    // too, which has no further effect if it is already present.
                    addQueued(fromPath);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks FileDownloader to cancel; only items that are QUEUED or DOWNLOADING get the request,
     * and the outcome arrives later as a CANCELLED broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromPath) {
        if (cache == null) {
            return;
        }
        if (fromPath != null && fromPath.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromPath);
            // An item in any other state is left as it is and no request is sent.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(BROADCAST_DOWNLOAD_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, fromPath);
                intent.putExtra(EXTRA_DOWNLOAD_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_DOWNLOAD_CACHE_FILENAME, currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Deletes the local copy of a cached item and returns true when the request was accepted, even
     * if the stored path is empty; the actual result is reported through DELETED or error
     * broadcasts.
     */
    public final boolean deleteCachedFile(final String fromPath) {
        if (cache == null) {
            return false;
        }
        if (fromPath != null && fromPath.length() > 0) {
            // Deletion is refused while CacheSettings.isDownloadAllowed() returns false, the same
            // check that gates downloads.
            if (CacheSettings.isDownloadAllowed() && cache.isCached(fromPath)) {
                final String toPath = cache.getFilePath(fromPath);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        // The listener reports the outcome; on success the item is marked as not
                        // downloaded and READY again.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                            @Override
                            public final void onResult(boolean deleted) {
                                if (deleted) {
                                    // cache can be null by the time the result arrives if
                                    // onDestroy has already run.
                                    if (cache != null) {
                                        cache.setDownloaded(fromPath, false);
                                        cache.setStatus(fromPath, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(fromPath, toPath);
                                } else {
                                    broadcastErrorMessage(fromPath, getString(
                                            R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        task.execute(toPath);
                    } else {
                        // The file is already gone; just update the item
                        cache.setDownloaded(fromPath, false);
                        cache.setStatus(fromPath, CacheItem.CacheState.READY);
                    }
                }
                // true is also returned when the stored path is empty and nothing was deleted.
                return true;
            }
        }
        return false;
    }

    /**
     * With no map in use a CacheItem.emptyItem() is returned instead of null.
     */
    public final CacheItem getCacheItem(final String fromPath) {
        if (cache != null) {
            return cache.getItem(fromPath);
        } else {
            return CacheItem.emptyItem();
        }
    }

    /**
     * These lookups give false or an empty path when no map is in use, e.g. after onDestroy.
     */
    public final boolean isTracked(final String fromPath) {
        if (cache != null) {
            return cache.isTracked(fromPath);
        } else {
            return false;
        }
    }

    public final boolean isCached(final String fromPath) {
        if (cache != null) {
            return cache.isCached(fromPath);
        } else {
            return false;
        }
    }

    /**
     * Sets the item's downloaded flag in the map in use; does nothing when there is none.
     */
    public final void setFlag(String fromPath, boolean value) {
        if (cache != null) {
            cache.setDownloaded(fromPath, value);
        }
    }

    public final void setProgress2(String fromPath, int position) {
        if (cache != null) {
            cache.setProgress(fromPath, position);
        }
    }

    /**
     * Changing a status here goes through the map's statusListener and so also stamps
     * lastChangeTime and sends STATUS_CHANGE.
     */
    public final void setStatus(String fromPath, CacheItem.CacheState value) {
        if (cache != null) {
            cache.setStatus(fromPath, value);
        }
    }

    public final String getFilePath(String fromPath) {
        if (cache != null) {
            return cache.getFilePath(fromPath);
        } else {
            return "";
        }
    }

    /**
     * Writes the "notfound_" flag that mergeAndDelete checks, in the same private preferences
     * file; a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + filename, true);
                    // apply writes the change in the background, but later reads through the same
                    // SharedPreferences already see the new value.
                    prefEditor.apply();
                }
            }
        }
    }

    // -------------------------- BROADCASTS ----------------------------------------------------

    final void broadcastDownloading(String fromPath, String toPath) {
        // Each broadcast below is local to the app and carries CATEGORY_DEFAULT, so only filters
        // that include that category receive it.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromPath);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Also sent for downloads finished through AudioCacheUpdater, with the source URI and local
     * path.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromPath);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastAlreadyInCache(final String key, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error sets EXTRA_FILE to an empty string and carries no message.
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries both the message and the item key, so a receiver can tell which item failed.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastStatusChanged(String key, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so a receiver can turn it back with
        // CacheState.valueOf.
        broadcast.putExtra(EXTRA_LOAD_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // -------------------------- SERVICE OVERRIDES -----------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles start intents; the intent and its action are read directly and must not be null.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            ; // Just start the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load with no name falls back to the current file; if both are empty the
            // request is ignored further down.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With onlyIfChanged set, the save only starts when hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged) {
                saveCache(filename);
            } else if (hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile ignores an empty name and a name whose load is already pending.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            ; // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The download request's result is not used here; outcomes reach the app through the
            // broadcasts.
            startDownload(fromPath, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromPath);
        }
        // START_NOT_STICKY: if the process is killed the system does not restart the service
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Sets up the notification channel, makes sure a map is in use, and registers the four
        // result receivers; each receiver is registered only once.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low importance keeps download
        // notifications silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel for downloading
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced by a new one, so this service never
        // writes into the shared empty instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheMapListener);
        }
        cache.statusListener = cacheListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOAD_DOWNLOADED);
            filter.addAction(BROADCAST_DOWNLOAD_DOWNLOADING);
            filter.addAction(BROADCAST_DOWNLOAD_PROGRESS);
            filter.addAction(BROADCAST_DOWNLOAD_CANCELLED);
            filter.addAction(BROADCAST_DOWNLOAD_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT); // so that the receiver gets intents
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SAVE_SAVED);
            filter.addAction(BROADCAST_SAVE_CANCELLED);
            filter.addAction(BROADCAST_SAVE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT); // so that the receiver gets intents
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Any pending save name left from before is cleared when the saver receiver is
                // registered, so new saves are not refused.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_LOAD_LOADED);
            filter.addAction(BROADCAST_LOAD_FILE_NOT_FOUND);
            filter.addAction(BROADCAST_LOAD_CANCELLED);
            filter.addAction(BROADCAST_LOAD_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT); // so that the receiver gets intents
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The same reset for loads, so loadFile accepts a name that was pending before.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_UPDATE_SAVED);
            filter.addAction(BROADCAST_UPDATE_CANCELLED);
            filter.addAction(BROADCAST_UPDATE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT); // so that the receiver gets intents
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the save check, so no result can reach this
        // service after it is gone; the saver runs as its own service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save only if something changed since the last confirmed save.
        saveIfChanged();
        if (cache != null) {
            // The map may still be held in the static registry, so its listeners are cleared to
            // stop it calling back into this destroyed service.
            cache.statusListener = null;
            cache.downloadListener = null;
        }
        // Clearing cache makes the public methods use their fallbacks from here on.
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, holding this service.
        return new ServiceBinder<>(this);
    }
}
