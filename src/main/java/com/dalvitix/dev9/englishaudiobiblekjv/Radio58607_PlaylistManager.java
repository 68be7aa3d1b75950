/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that outlives the service. Each
 * intent passes through onStartCommand on the main thread before it is queued, so a cancel request
 * can mark the loader or builder already running in onHandleIntent. Each step goes through
 * setStatus, which stores the step in a field and in shared preferences. Each request then ends
 * with a local broadcast reporting success, or an error carrying that status. Expanding starts
 * from the current playlist, so a load must have set it first, and an expand may go on to save its
 * result.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.dalvitix.dev9.englishaudiobiblekjv.PlaylistStatus.*;

/**
 * Intents are handled one at a time on a worker thread, while onStartCommand and onDestroy run on
 * the main thread. Every step also writes its status to shared preferences, so other components
 * can poll it through getStatus.
 */
public class Radio58607_PlaylistManager extends IntentService {

    /**
     * Every broadcast method sends through this, and it is only set in onCreate, so nothing can be
     * broadcast before the service has been created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The four volatile fields are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy. The name of status is copied into EXTRA_STATUS
     * by broadcastError and broadcastPlaylistNotLoaded, so setStatus must run before either of
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread when a cancel intent arrives and not reset anywhere in this class, so
     * every later load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, so it refers to whichever loader ran last, whether it
     * loaded or saved.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Static, so the playlist survives the service being stopped. broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded set it, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Radio58607_PlaylistManager() {
        super("Radio58607_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loadTask holds the saving loader, so it is left running. Otherwise a
        // pending or running load is marked cancelled before the service goes away.
        if (status != SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) { loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) { expandTask.cancel(); }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent would only see it
        // after the running task finished. The intent still goes on to super, which queues it, and
        // onHandleIntent then ignores ACTION_CANCEL.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) { loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expandTask != null) { expandTask.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename fails at once with ERROR_LOADING and no loader is
            // created.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms. createLoadIntent passes
                // 0, which turns the age check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    playlist = null;
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A playlist that
                    // loaded before the cancel arrived is then neither broadcast nor made current,
                    // and CANCELLED_LOADING is reported instead.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING. ERROR_LOADING also covers a loader that reports
                            // failure without throwing.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The new playlist copies the current playlist's id, title and metadata, and takes
                // its tracks from four string-array resources whose ids come as extras, each
                // defaulting to 0.
                setStatus(EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;
                Playlist targetPlaylist = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String targetPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both the flag and a non-empty filename are needed. A null filename passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(targetPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel the builder while addTracks runs.
                                expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                                if (expandTask != null) {

                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(trackTypesResId);

                                    expandTask.category = sourcePlaylist.category;
                                    expandTask.author = sourcePlaylist.author;
                                    expandTask.description = sourcePlaylist.description;
                                    expandTask.imageUrl = sourcePlaylist.imageUrl;

                                    // The four arrays go to addTracks together; the builder
                                    // decides how entries at the same index are combined into
                                    // tracks.
                                    targetPlaylist = expandTask.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // A cancelled builder wins over any playlist it built, so a cancelled expand
                    // never becomes current.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        // Order: the status becomes EXPANDED, AudioService is told, the broadcast
                        // makes the result current, and then the optional save runs. The save's
                        // SAVED or ERROR_SAVING replaces EXPANDED in the stored status.
                        if (targetPlaylist != null) {
                            setStatus(EXPANDED);
                            AudioService.onPlaylistExpanded(targetPlaylist);
                            broadcastPlaylistExpanded(targetPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(targetPlaylist, targetPlaylistFilename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }

                } else {
                    // No current playlist, for example because nothing has been loaded yet, so the
                    // error carries neither a filename nor a playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing or empty filename ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the saved copy
     * is young enough. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as
     * the status. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader(); // Kept in a field so that it can be cancelled from onStartCommand and onDestroy
        if (loadTask != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long millisecsNow = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the playlist is STALE. A timestamp in the
                    // future gives a negative age, which is also STALE.
                    long ageMillisecs = millisecsNow - loadTask.timestamp;
                    // Check the age only if maxAgeMillisecs > 0
                    // If maxAgeMillisecs <= 0, always build
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * The saving loader is stored in loadTask, and the status is SAVING while it runs, which is
     * how onDestroy knows to leave it alone. Only a successful save returns early; every other
     * path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first because the broadcast methods read it. commit writes
     * synchronously, so getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(STATUS_SHARED_PREFERENCES_CONTEXT_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREF_PREFIX, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus
     * name, as setStatus writes it; valueOf throws IllegalArgumentException for any other text.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFERENCES_CONTEXT_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_SHARED_PREF_PREFIX)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_SHARED_PREF_PREFIX, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status rather than the field, so any component can call them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus theStatus = getStatus(contextWrapper);
        return (theStatus == LOADING || theStatus == EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus theStatus = getStatus(contextWrapper);
        return (theStatus == SAVING || theStatus == EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio58607_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the age check in loadPlaylist, so a saved playlist is used
        // however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Always load playlist
        return loadIntent;
    }

    /**
     * The playlist is made current before the broadcast is sent, so receivers that call
     * getCurrentPlaylist get this playlist. A null playlist sends nothing and leaves the current
     * one unchanged.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntentBroadcast = new Intent();
            loadedIntentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
            loadedIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            loadedIntentBroadcast.putExtra(EXTRA_FILENAME, filename);
            loadedIntentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntentBroadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status reported is whatever loadPlaylist left in the field.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers must handle
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the playlist becomes current before receivers are told about it.
            Radio58607_PlaylistManager.setCurrentPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_SAVED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * setStatus and getStatus must use this same file name and key.
     */
    private static final String STATUS_SHARED_PREFERENCES_CONTEXT_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager";
    private static final String STATUS_SHARED_PREF_PREFIX = "STATUS";

    /**
     * Action names use ACTION_PREFIX, while extras use the separate EXTRA_PREFIX. Senders and
     * receivers must use these constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Radio58607.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


}
