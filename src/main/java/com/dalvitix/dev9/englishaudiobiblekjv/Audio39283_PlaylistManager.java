/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a saved
 * playlist file, expanding the current playlist into full tracks from string-array resources, and
 * saving it back to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, then announces the outcome with a local broadcast, so other components can
 * poll getStatus or listen. The static currentPlaylist links the steps: a successful load or
 * expand replaces it, while expand and save read it, so an expand needs a prior load or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, setting
 * the cancelled flag and cancelling the active loader or builder that onHandleIntent checks.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39283_PlaylistManager extends IntentService {

    // the latest loaded or expanded playlist
    private static Playlist currentPlaylist;
    /**
     * Lets other code seed the playlist that a later expand or save works on; being static, the
     * value outlives any one instance of the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread; setStatus mirrors every change into the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields so that cancel and onDestroy can reach the task in progress; savePlaylist
     * also puts its save task in loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // stop loading or expanding
        if(status != PlaylistStatus.SAVING) {
            // While saving, loader holds the save task, so it is not marked cancelled; expander is
            // cancelled in every status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent joins the worker queue, so a cancel reaches a load
        // or expand that is already inside onHandleIntent.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also triggers onDestroy, which repeats the cancellation for
                // any task that is still pending or running.
                stopSelf();
            }
        }

        // The cancel intent still goes to super and is queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio39283_PlaylistManager() {
        super("Audio39283_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // Load
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks so that observers see the work has begun.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a saved playlist may be up to one day old; createLoadIntent
                // always sends 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);

                Playlist playlist = null;
                // A missing or empty name fails at once, and the error broadcast carries
                // ERROR_LOADING with no filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // load playlist
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals wins over the result, so a playlist loaded
                    // just before the cancel is dropped and currentPlaylist stays as it was, even
                    // though loadPlaylist may already have set FRESH and notified AudioService.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        // error loading
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // loaded

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a load that completed, was fresh
                            // and was not cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist stored by the last load, expand or
                // setCurrentPlaylist; with none, it ends at once with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if(playlist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Callers must pass all four ids; with the default 0, the getStringArray calls
                    // below throw Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel already received ends the expand before any resources are read.
                    if(cancelled) {
                        // canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // A new builder for each expand, seeded with the source playlist's id
                            // and title; description, category, author and image are copied across
                            // below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            // expand the playlist into a full expanded playlist
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                // Whether build returns a playlist decides the outcome below, and
                                // a null result leads to ERROR_EXPANDING.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during the build takes priority over any playlist it
                    // produced.
                    if(expander != null && expander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        // success
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and before listeners get the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // save the playlist automatically if needed
                        if (saveAfterExpanding) {
                            // Saving starts only after the EXPANDED broadcast, so listeners see
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and rejects a null current playlist or a missing
                // file name.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancel playlist tasks
                // has no effect - actual cancellation actions are in onStartCommand
            }
        }
    }

    // load the requested playlist
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the file loads and is fresh enough; otherwise it returns
        // null, leaving STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the load was cancelled.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {
                    // cancelled
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with maxAgeMillis of 86400000: a file stamped two hours ago has age
                    // 7200000 and is accepted, while one stamped 25 hours ago has age 90000000 and
                    // is STALE. A timestamp later than now gives a negative age, which is also
                    // STALE unless maxAgeMillis is 0 or less.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0
                            || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save task replaces the field, which is why onDestroy leaves loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The status is set before the broadcast so that receivers calling getStatus
                    // already read SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every broadcast in this class follows a setStatus call, and commit writes synchronously, so
     * a receiver that reads the preferences sees the status that caused the broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // persist the state to the prefs so other UI widgets can track what's going on
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status persisted by setStatus, which lets code outside the service check progress;
     * UNKNOWN when nothing has been stored. valueOf accepts only enum names, which are the only
     * strings setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * The combined checks let callers hold back new work while a conflicting step is in progress,
     * judged only by the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // create intent for loading the requested playlist file
    static Intent createLoadIntent(Context ctx, String filename) {
        // An explicit intent aimed at this service with the load action.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio39283_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Sends the status already set by the caller, so callers set the status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * Prefix of the broadcast actions, exposed so that receivers can register for the broadcasts
     * this service sends.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_LOAD = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // "Extra" keys for intents
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // shared preferences holding the current status
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager";
    /**
     * Key under PREFS_NAME where setStatus stores the status name and getStatus reads it.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, the default maximum age for a load.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

}
