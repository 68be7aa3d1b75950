/*
 * Runs playlist jobs on one background worker: LOAD reads a playlist file and checks its age,
 * EXPAND builds a playlist's tracks from four string-array resources, and SAVE writes a playlist
 * to a file. The static currentPlaylist carries the result between requests. LOAD sets it, EXPAND
 * reads and replaces it, and SAVE reads it, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist call. Outcomes go out as local broadcasts, and each step is also recorded
 * through setStatus. CANCEL is acted on in onStartCommand on the main thread, through the loader
 * and expander fields, while a job may still be running on the worker.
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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's
 * status is written to SharedPreferences so other components can query it through getStatus
 * without binding to this service.
 */
public class Audio39272_PlaylistManager extends IntentService {
    /**
     * Common start of every action and broadcast string below, returned by getActionPrefix so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.";
    /**
     * Preferences file that holds only the "STATUS" key; setStatus writes it and getStatus reads
     * it.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager";

    private static final String ACTION_LOAD = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand before the intent is queued, so it can reach a job that is already
     * running.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without cancellation but yields no playlist; cancellation, a bad
     * filename and expand or save failures go out as ACTION_ERROR instead.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    /**
     * When absent, LOAD uses one day; a value of zero or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    /**
     * Ids of four string arrays that are passed to addTracks together.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance as long as the process lives; the LOAD and
     * EXPAND handlers set it before they broadcast.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Mirrors the last setStatus call; onDestroy reads it on the main thread and broadcastError
     * copies it into its intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recent loader and builder, kept in fields so onStartCommand and onDestroy can
     * cancel them from the main thread; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and never cleared here, so later LOAD and EXPAND requests handled by the
     * same instance report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio39272_PlaylistManager() {
        super("Audio39272_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every result path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save loader, so it is not marked cancelled; a running
        // expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, ahead of the worker queue, so CANCEL
        // takes effect while another job is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING and an ERROR broadcast without
                // trying to load.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading and takes precedence over a loaded
                    // playlist; a cancelled expander left from an earlier EXPAND also makes this
                    // load report cancellation.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The STATUS extra says why nothing was loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Resources resources = getResources();
                    // Each of the four ids must be supplied; the default of 0 names no resource,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // With the flag set, a null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING; only "" suppresses the save attempt.
                    final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips building entirely and still
                    // reports the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null && resources != null) {
                            // Stored in the field before the arrays are read, so CANCEL can reach
                            // it; id, title, author, category, description and imageUrl come from
                            // the current playlist, and tracks come from the four arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during building reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Runs after the EXPANDED broadcast, so that broadcast always comes before
                        // the SAVED or ERROR one, and status moves on from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand; the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist LOAD or EXPAND last stored; a null playlist ends as
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file loaded without cancellation or error and is fresh enough. The
     * status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. With the
                // one-day default of 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE,
                // and a timestamp in the future gives a negative age, which is also STALE unless
                // the max age is zero or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, status stays LOADING and null is
                // returned; onHandleIntent's cancellation check then reports it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // a max age of zero or less accepts any age
                    if (maxAgeMilliSecs <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMilliSecs) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING; only a
     * successful save returns early, and an IOException also falls through.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with the save loader means onDestroy, seeing SAVING, leaves this
            // save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new
     * value. The field is also updated, because broadcastError reports it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // The key must match the one getStatus reads.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Works from any context without a running service; returns UNKNOWN if nothing was ever
     * written. Preferences persist on disk, so the last recorded step is still returned after the
     * service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // The stored string only ever comes from name() in setStatus, which valueOf maps back
            // to the same constant.
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helpers that let callers check a recorded step before starting work that would overlap it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent launchIntent = new Intent(ACTION_LOAD, null, context, Audio39272_PlaylistManager.class);
        launchIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero disables the age check, so a load started with this intent never ends as STALE.
        launchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return launchIntent;
    }

    /**
     * Reports the status field, so callers must call setStatus before this; a null filename or id
     * is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

}
