/*
 * Runs playlist LOAD, EXPAND and SAVE jobs in a background service and reports each outcome to
 * in-app receivers by local broadcast. LOAD reads a saved playlist with a PlaylistLoader and
 * accepts it only if its timestamp is within the allowed age. It then makes that playlist the
 * static current playlist and tells AudioService. EXPAND rebuilds the current playlist from four
 * string-array resources with a PlaylistBuilder and can chain straight into a save, while SAVE
 * writes the current playlist to a named file. The volatile loader, builder and cancelled fields
 * are shared between the worker thread and the main-thread callbacks, so a job already under way
 * can be stopped.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled on the main thread in onStartCommand so it can reach a job already running. Each status
 * change is also written to shared preferences so other components can read it with getStatus.
 */
public class Audio39295_PlaylistManager extends IntentService {

    /**
     * Every action string, and through BROADCAST_PREFIX every broadcast action, is built from this
     * prefix; getActionPrefix exposes it to other components.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Request extras read by onHandleIntent; EXTRA_FILENAME is also put on the outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All of these go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered inside this app's process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED carry the status name here; loaded and
     * expanded broadcasts carry EXTRA_PLAYLIST_ID instead.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored under STATUS_KEY as the enum's name, which getStatus turns back into a
     * PlaylistStatus with valueOf.
     */
    private static final String PREFERENCES_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the last status, read when filling EXTRA_STATUS and by onDestroy on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by CANCEL and read on the worker thread. Once true, it stays true for
     * this service instance, so any later LOAD or EXPAND it handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * These hold the job in progress so that onStartCommand and onDestroy can cancel it;
     * savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager localBroadcastManager;

    public Audio39295_PlaylistManager() {
        super("Audio39295_PlaylistManager");
    }

    /**
     * Static, so other components can read it through getCurrentPlaylist. A successful LOAD or
     * EXPAND replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, which lets a save that is under
        // way finish; a builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued jobs. The intent still goes on to super
        // and is queued, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the limit is one day; createLoadIntent passes 0, which
                // accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can arrive while load runs, so all three signals are checked
                    // after it returns and before the result is used.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast so that receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current, normally one from an earlier LOAD;
                // if there is none, the error broadcast carries neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Callers must pass all four ids; an absent extra gives 0, and getStringArray
                    // throws Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename null with the flag true gives saving true, because
                    // !"".equals(null) is true, and savePlaylist then reports ERROR_SAVING; an
                    // empty filename gives false and skips the save.
                    final boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // This checks a CANCEL that arrived before the build starts; one that arrives
                    // during the build is caught by the builder check below.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder goes in the field before the slow work so that
                                // CANCEL can call builder.cancel() during addTracks or build. The
                                // metadata is copied from the current playlist, and the tracks
                                // come only from the resource arrays.
                                this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    builder.description = playlist.description;
                                    builder.category = playlist.category;
                                    builder.author = playlist.author;
                                    builder.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled builder wins even when build returned a playlist, so a cancelled
                    // expansion is never published.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded playlist before currentPlaylist is
                            // replaced and before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The chained save runs on the same worker thread before the next
                            // queued intent and sends its own SAVED or error broadcast.
                            if (saving) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current or the filename is null or empty, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when it is FRESH; otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader was cancelled, status stays LOADING and the
     * caller's cancel check reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the load's own duration is not counted in the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a one-day limit (86,400,000 ms), a file saved 90,000,000 ms
                    // ago is STALE. A timestamp later than now gives a negative age, which is
                    // rejected unless maxAgeMillis is 0 or less.
                    long age = now - loader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Only a completed save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left in the field by an earlier LOAD; while the status is
            // SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus from another component sees the new value at
     * once. Blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it right after a setStatus call.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 means the saved file is accepted however old it is.
     */
    static Intent createLoadIntent(Context contextWrapper, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, contextWrapper, Audio39295_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
