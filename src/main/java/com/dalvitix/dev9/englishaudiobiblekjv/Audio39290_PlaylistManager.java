/*
 * Runs as a background IntentService that loads a playlist file, expands a compact playlist into a
 * full track list built from resource string arrays, and saves the current playlist, reporting
 * each outcome through local broadcasts. Work intents run one at a time in onHandleIntent on the
 * worker thread, while a cancel intent is caught earlier in onStartCommand so it can flag a loader
 * or builder that is already running. The static currentPlaylist is the shared state: a successful
 * load or expand replaces it, and expand and save both read it, so they depend on an earlier load.
 * Every status change is also written to shared preferences, and the static query methods read it
 * back from there without binding to the service.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39290_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.dalvitix.dev9.englishaudiobiblekjv";
    /**
     * Used only when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86400000 ms.
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //24 hours
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager";
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39290.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread, and cancellation has to be visible across
     * both.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance and is visible to other classes through the
     * accessors below; onHandleIntent replaces it after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio39290_PlaylistManager() {
        super("Audio39290_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist puts a save-mode loader into the same field, so the loader is left alone
        // while the status is SAVING to avoid interrupting a write in progress; the builder is
        // cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService queues intents in order, so a cancel handled only in onHandleIntent
            // would wait behind the load or expand it should stop; handling it here takes effect
            // at once. The intent is still passed to super and later reaches the empty CANCEL
            // branch of onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // An empty or missing filename fails before any loader is created; the error
                // broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Broadcast loaded playlist
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // that calls getCurrentPlaylist sees the new playlist. Unlike the
                            // other broadcasts, this one carries no STATUS extra.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                // Expansion starts from whatever playlist the last load or expand left in
                // currentPlaylist; with none, the outer else reports ERROR_EXPANDING without a
                // playlist id.
                Playlist compactPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String compactPlaylistId = (compactPlaylist != null ? compactPlaylist.id : null);
                if (compactPlaylist != null) {
                    // Callers must supply all four array resource ids: a missing extra becomes 0,
                    // which is not a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here; a missing filename gives null,
                    // which passes this test, so with the save flag set savePlaylist later ends in
                    // ERROR_SAVING.
                    final boolean expandedPlaylistIsSaved = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building returns without touching
                    // currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,compactPlaylist.id);
                        return;
                    } else if (compactPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so a cancel from onStartCommand
                            // or onDestroy can reach it while addTracks and build run.
                            builder = new Playlist.PlaylistBuilder(compactPlaylist.id,compactPlaylist.title);
                            if (builder != null) {
                                final String[] trackFilenames = res.getStringArray(filesResId);
                                final String[] trackTitles = res.getStringArray(titlesResId);
                                final String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copying these fields keeps the compact playlist's description,
                                // category, author and image in the expanded one, which otherwise
                                // gets only the id and title passed to the constructor.
                                builder.description = compactPlaylist.description;
                                builder.category = compactPlaylist.category;
                                builder.author = compactPlaylist.author;
                                builder.imageUrl = compactPlaylist.imageUrl;
                                expandedPlaylist = builder
                                    .addTracks(trackFilenames,trackTitles,trackDescriptions,trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Checked after build so that a cancel received during the build wins over a
                    // finished result.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,compactPlaylist.id);
                    } else {

                        if (expandedPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify AudioService
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {

                                // Broadcast expanded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save
                            if (expandedPlaylistIsSaved) {
                                savePlaylist(expandedPlaylist,filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,compactPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if there is none, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh enough, and sets
     * the status for each outcome. The loader is stored in the field so onStartCommand and
     * onDestroy can cancel it. Example: with the 24-hour default, a file stamped 30 hours earlier
     * gives an age of 108000000 ms, which is more than 86400000, so the status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // The clock is read before loading, so the file's age is measured from when the
                // request started rather than from when the read finished.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long fileAgeMillis = currentTimeMillis - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise a negative age, meaning a
                    // timestamp later than the start time, counts as stale just like an age over
                    // the limit.
                    if (maxAgeMillis <= 0L || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to the shared ERROR_SAVING report at the end.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces the field with a loader that wraps the playlist for writing, which
                // is why onDestroy does not cancel the loader during SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * The status is kept both in the volatile field used for broadcast extras and in shared
     * preferences for the static readers. commit writes synchronously, so the stored value is
     * updated before the next broadcast goes out, and every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until the first setStatus call. The stored value is always written by
     * setStatus from an enum name, so valueOf gets a matching constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the stored status, so they work from any context even when no service
     * instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Puts a max age of 0, so the load accepts a readable file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD,null,context, Audio39290_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The STATUS extra always carries the current status; the filename and playlist id are added
     * only when known, so receivers must allow for their absence.
     */
    private void broadcastError(
            final String filename,
            final String currentPlaylistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

}
