/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome by local broadcast. A load reads a file through Playlist.PlaylistLoader
 * and keeps it only if it is fresh enough. An expand rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistBuilder and can then save it, and a save writes the
 * current playlist to a file. The static currentPlaylist is the hand-off: successful loads and
 * expands replace it, and expands and saves read it. Each setStatus call persists the status for
 * getStatus, and a cancel intent on the main thread sets flags that the worker checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39289_PlaylistManager extends IntentService {
    // Name of the preferences file that holds the last status
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager";

    // Actions for incoming Intents
    private static final String ACTION_PREFIX__PLAYLIST_MANAGER =
            "com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.";
    /**
     * The load, expand and save action strings are private, and outside callers get a load intent
     * from createLoadIntent; the cancel action is public so other components can send it directly.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX__PLAYLIST_MANAGER + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX__PLAYLIST_MANAGER + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX__PLAYLIST_MANAGER + "action.SAVE";
    public static final String ACTION_CANCEL_ALL = ACTION_PREFIX__PLAYLIST_MANAGER + "action.CANCEL";

    /* Extra parameters */
    private static final String EXTRA_PREFIX__PLAYLIST_MANAGER = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";
    /**
     * Used both as an input extra and in the outgoing loaded, saved and error broadcasts, where it
     * names the file concerned.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of four string arrays read by the expand action; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string; a null filename still lets
     * the flag through, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX__PLAYLIST_MANAGER + "extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcast actions share this prefix, including the error action that broadcastError
     * builds as this prefix plus ERROR.
     */
    public static final String ACTION_PREFIX__BROADCAST = ACTION_PREFIX__PLAYLIST_MANAGER + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX__BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX__BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX__BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX__BROADCAST + "PLAYLIST_NOT_LOADED";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; each
     * new instance starts at UNKNOWN in memory, while the persisted copy keeps its last value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent on the main thread and polled by the worker; nothing here resets it,
     * so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * These hold the operation in progress so onStartCommand and onDestroy can cancel it from the
     * main thread; savePlaylist reuses loader for its writer, so loader may hold a save rather
     * than a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static so the playlist outlives this service, which IntentService stops once its queue is
     * empty; expand and save both take their playlist from here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio39289_PlaylistManager() {
        super("Audio39289_PlaylistManager");
    }

    /**
     * No locking: the worker writes here after a load or expand, and any thread may read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Get instance of the Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save writer, so it is not marked cancelled; a load that
        // is still pending or running is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The builder is asked to cancel whatever the status is.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier request is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_ALL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is marked cancelled through its state field; the worker checks
                    // isCancelled after the load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist newPlaylist = null;
            String playlistID;
            int filesResID;
            int titlesResID;
            int descriptionsResID;
            int trackTypesResID;
            String filename;
            long maxAgeInMillisecs;
            Resources rsrc;
            boolean expandingAfterImport;

            final String action = intent.getAction();
            // Status goes to LOADING; loadPlaylist then leaves FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and the checks below may override that with CANCELLED_LOADING.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent sends 0 instead, which turns the age check off.
                maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //Millisecs in 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the result, so even a playlist that loaded
                    // fine is dropped, and a cancel that loadPlaylist recorded as ERROR_LOADING is
                    // reported here as CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast, so receivers
                            // can read it with getCurrentPlaylist.
                            Audio39289_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // EXTRA_STATUS gives the reason left by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        final Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory("android.intent.category.DEFAULT");
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = Audio39289_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null) {
                    // Kept aside so that error broadcasts can name the playlist even when the
                    // build yields nothing.
                    playlistID = existingPlaylist.id;
                    rsrc = null;
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" gives false whatever the flag says, while a null
                    // filename or any other text passes the flag through unchanged.
                    expandingAfterImport = ( ("".equals(filename) ? false : true) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
                    // A cancel that arrived before the build skips it entirely and returns at
                    // once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        rsrc = getResources();
                        if (rsrc != null) {
                            // Stored in the field rather than a local so that a cancel from the
                            // main thread can reach it while addTracks and build run.
                            builder = new Playlist.PlaylistBuilder(
                                    existingPlaylist.id, existingPlaylist.title);
                            if (builder != null) {
                                final String[] files = rsrc.getStringArray(filesResID);
                                final String[] titles = rsrc.getStringArray(titlesResID);
                                final String[] descriptions = rsrc.getStringArray(descriptionsResID);
                                final String[] trackTypes = rsrc.getStringArray(trackTypesResID);
                                // Metadata is copied from the current playlist so the rebuilt one
                                // keeps its description, author, category and image URL.
                                builder.description = existingPlaylist.description;
                                builder.author = existingPlaylist.author;
                                builder.category = existingPlaylist.category;
                                builder.imageUrl = existingPlaylist.imageUrl;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins over any playlist it produced.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        // The order is fixed: AudioService gets the playlist first, then the
                        // shared playlist is replaced and the broadcast sent, and only then comes
                        // the optional save, which moves status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory("android.intent.category.DEFAULT");
                            Audio39289_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }

                        if (expandingAfterImport) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current; if there is none, or the filename extra is
                // null or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio39289_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_ALL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh, otherwise null with the reason left in status.
     * The clock is read before loading, so the time the load takes does not add to the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist loadedPlaylist = null;
        long now;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    //Cancelled or Error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a file saved 3,600,000 ms ago is FRESH under a one-day limit, and
                    // any age is FRESH when the limit is 0 or less; a timestamp later than now
                    // gives a negative age, which is STALE unless the check is off.
                    long fileAge = now - loader.timestamp;
                    if ((maxAgeInMillisecs <= 0)
                            || ((fileAge >= 0) && (fileAge <= maxAgeInMillisecs))) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. Success broadcasts
     * PLAYLIST_SAVED and returns early, while bad input or an IOException ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy and a cancel intent now see this writer instead
        // of any earlier load.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent newIntent = new Intent();
            newIntent.setAction(ACTION_PLAYLIST_SAVED);
            newIntent.addCategory("android.intent.category.DEFAULT");
            newIntent.putExtra(EXTRA_FILENAME,  filename);
            localBroadcastManager.sendBroadcast(newIntent);

            return;
        } catch(IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name under the STATUS key; commit writes
     * synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences mSettings = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (mSettings != null) {
            SharedPreferences.Editor editor = mSettings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any component with a context even when this
     * service is not running, and returns UNKNOWN if nothing was ever stored; a stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences mSettings = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (mSettings != null && mSettings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(mSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    /**
     * Like getStatus, this reads the persisted value, so a state such as EXPANDING stays visible
     * after the service stops, until a later setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX__PLAYLIST_MANAGER;
    }

    /**
     * Builds an explicit intent addressed to this service; the caller still has to start the
     * service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Audio39289_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //a MAX_AGE of 0 turns off the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sends the current status name, so setStatus must be called first; the filename and playlist
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent newIntent = new Intent();
        newIntent.setAction(ACTION_PREFIX__BROADCAST + "ERROR");
        newIntent.addCategory("android.intent.category.DEFAULT");
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(newIntent);
    }
}
