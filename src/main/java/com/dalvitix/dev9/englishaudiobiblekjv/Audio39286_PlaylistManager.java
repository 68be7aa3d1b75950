/*
 * An IntentService that runs load, expand and save requests on its worker thread, one at a time,
 * and keeps the latest playlist in a static field that other code reads through
 * getCurrentPlaylist. onHandleIntent dispatches on the intent action. A load reads a file through
 * a Playlist.PlaylistLoader and rejects it when it is older than a maximum age; an expand rebuilds
 * the current playlist from four string-array resources with a Playlist.PlaylistBuilder; a save
 * writes the current playlist to a file. Each stage records its PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so static helpers can query progress from any context.
 * Results go out as local broadcasts, while a cancel intent is caught in onStartCommand on the
 * main thread and flags the running loader and expander.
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
 * Loads a playlist and optionally expands it.
 */
public class Audio39286_PlaylistManager extends IntentService {

    /**
     * A new loader is created for each load and each save; onDestroy and the cancel action mark it
     * CANCELLED through this field.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * A new builder is created for each expansion; after it returns, onHandleIntent checks it to
     * tell a cancelled expansion from a finished one.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Holds the last stage reached. It is mirrored to preferences by setStatus and read by
     * broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process. A successful load or
     * expand sets it, and expand and save take it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a cancel intent and never reset, so every later load or expand
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Every result goes through this manager, so the broadcasts reach only receivers registered in
     * this app process.
     */
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager exists before the first
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure background task is stopped
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel this service if a cancel action is received
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread even while onHandleIntent is busy on the
            // worker thread. Handling cancel here reaches a running task instead of waiting in the
            // queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // also stop loader and expander tasks
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing with it.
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
                // A missing extra falls back to 24 hours. A value of 0 or below turns the age
                // check off, which is what createLoadIntent sends.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three cancel signals discards the result, even a playlist that loaded
                    // successfully, and reports CANCELLED_LOADING instead.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(this.expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            // got playlist, send broadcast
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is published before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // couldn't load playlist, send error
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why loading failed, as set in loadPlaylist: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // service cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local variable shadows the static field within this branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // expand the playlist
                    final int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean isValidFilename = (!"".equals(filename));
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && isValidFilename;
                    // The cancel flag is checked once, before the expansion starts; a cancel that
                    // arrives later is caught through the expander instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        playlist = currentPlaylist != null ? expandPlaylist(currentPlaylist, expandedFilesResId, expandedTitlesResId, expandedDescriptionsResId, expandedTrackTypesResId) : null;
                    }
                    // A cancelled expander wins over any playlist it returned, so a partial result
                    // is never published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // expander cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This gets the expanded playlist; the static field is replaced only
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            // send playlist expanded broadcast
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The class-qualified name is needed here because the local
                                // variable shadows the static field.
                                Audio39286_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // save if set to save
                            if (saveAfterExpanding) {
                                // save the playlist
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // current playlist is null, send error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports its own errors, including the case where no current
                // playlist exists.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist, or null with the status set to NOT_FOUND, ERROR_LOADING or STALE. A
     * cancelled load also returns null but leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load starts, so a cancel or onDestroy during
        // the load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or interrupted while loading
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // got playlist
                    final long ageMillisecs = nowMillisecs - loader.timestamp;
                    final boolean maxAgeMillisecsSet = (maxAgeMillisecs > 0);
                    // is playlist too old?
                    if (maxAgeMillisecsSet && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // playlist too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist not too old: create it!
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, inside the load. This happens even if the
                        // result is later discarded as cancelled in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Builds a loader around the playlist and writes it to the file. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an ACTION_ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field, together with the SAVING status, makes onDestroy leave
            // this write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // saved, send broadcast
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The builder keeps the original id and title and copies the description, category, author and
     * image URL. The tracks come from the four string arrays. The result is null if getResources
     * returns null.
     */
    private Playlist expandPlaylist(Playlist unexpandedPlaylist, int expandedFilesResId, int expandedTitlesResId, int expandedDescriptionsResId, int expandedTrackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        if (res != null) {
            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
            if (expander != null) {
                final String[] expandedFiles = res.getStringArray(expandedFilesResId);
                final String[] expandedTitles = res.getStringArray(expandedTitlesResId);
                final String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
                final String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesResId);
                // set expander properties from unexpanded playlist
                expander.description = unexpandedPlaylist.description;
                expander.category = unexpandedPlaylist.category;
                expander.author = unexpandedPlaylist.author;
                expander.imageUrl = unexpandedPlaylist.imageUrl;
                // expand to get new playlist
                expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * commit writes synchronously, so the stored status is up to date before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // save to settings
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. An unrecognised stored name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read from settings
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // get playlist status from shared preference
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // get playlist status from shared preference
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted value, so a status such as EXPANDING stays visible after the
     * service stops until a new status is written.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // get playlist status from shared preference
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio39286_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio39286_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in
     * the given file without checking its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class, carrying the LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39286_PlaylistManager.class);
        // Add extra data
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes maxAgeMillisecsSet false in loadPlaylist, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sends the current status name so receivers can tell which stage failed. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // playlist default max age in hours
    final static int PLAYLIST_MAX_AGE_HOURS_DEFAULT = 24;
    // playlist default max age in millisecs from now
    static final int HOUR_IN_MILISECS = 60 * 60 * 1000;
    /**
     * 24 × 3,600,000 = 86,400,000. The product is computed in int before widening to long and fits
     * within the int range.
     */
    final static long DEFAULT_PLAYLIST_MAX_AGE_MILISECS = PLAYLIST_MAX_AGE_HOURS_DEFAULT * HOUR_IN_MILISECS;
    //
    private final static String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39286.";
    /**
     * The preferences file name shares its prefix with the action strings.
     */
    private final static String PREFERENCES = ACTION_PREFIX + "PlaylistManager";
    private final static String PREFERENCE_STATUS = "STATUS";
    //
    // IntentService actions
    //
    private final static String SERVICE_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.action.";
    final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
    final static String ACTION_LOAD = SERVICE_ACTION_PREFIX + "LOAD";
    final static String ACTION_EXPAND = SERVICE_ACTION_PREFIX + "EXPAND";
    final static String ACTION_SAVE = SERVICE_ACTION_PREFIX + "SAVE";
    final static String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    final static String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    final static String ACTION_CANCEL = SERVICE_ACTION_PREFIX + "CANCEL";

    /**
     * Returns the part shared by the service actions and the broadcast actions, so a caller can
     * match both kinds of string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }
}
