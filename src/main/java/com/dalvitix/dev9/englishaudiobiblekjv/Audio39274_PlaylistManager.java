/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist, expanding the current playlist with tracks from string-array resources, and
 * saving it. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static getStatus helpers can read it without a service reference. Outcomes
 * go out as local broadcasts carrying that status, the filename or a playlist id. The playlist
 * being worked on sits in a static field, so an expand or save intent acts on whatever an earlier
 * load or setCurrentPlaylist left there.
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

public class Audio39274_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager.";

    public static final String extra$prefix =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";

    /** Actions **/
    public static final String
            ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL",
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Parameters **/
    public static final String
            EXTRA_FILENAME = extra$prefix + "extra.FILENAME",
            EXTRA_FILES_RES_ID = extra$prefix + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = extra$prefix + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = extra$prefix + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = extra$prefix + "extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = extra$prefix + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS =
            extra$prefix + "extra.MAX_AGE_MILLISECS"
            , EXTRA_STATUS = extra$prefix + "extra.STATUS",
            EXTRA_PLAYLIST_ID = extra$prefix + "extra.PLAYLIST_ID";

    /** Broadcasts **/
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Every broadcast this service sends uses one of these actions plus CATEGORY_DEFAULT.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Preferences holding the last status **/
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39274.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * work in progress; volatile so those cross-thread writes and reads are seen.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted status and is read by broadcastError when it fills EXTRA_STATUS;
     * starts as UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays reachable through getCurrentPlaylist.
     */
    @SuppressWarnings("CanBeFinal")
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39274_PlaylistManager() {
        super("Audio39274_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist runs its write through playlistLoader, so while the status is SAVING that
        // loader is not marked cancelled; otherwise a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy instead of waiting its turn; the loader is
        // cancelled by setting its state directly, the builder through cancel().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent matches none of its actions for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can deliver a null intent when it restarts the service.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms allows a saved copy up to one day
            // old.
            final long maxAgeMilliSeconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Tested before the null check so a cancelled load goes out as BROADCAST_ERROR
                // with CANCELLED_LOADING rather than as not loaded.
                if (cancelled ||
                        ((playlistLoader != null && playlistLoader.isCancelled())
                                || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
                // and that status travels with the broadcast so receivers can tell the cases
                // apart.
                if (playlist == null) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    if (playlist != null) {
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist
                        // already see the loaded playlist.
                        currentPlaylist = playlist;
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(finishedIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }


        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            @SuppressWarnings("CanBeFinal")
            Playlist playlist = currentPlaylist;
            // The id from before expansion is kept so error broadcasts can still name the
            // playlist.
            final String emptyPlaylistId = playlist != null ? playlist.id : null;
            boolean saveAfterExpanding = false;
            // All four ids must name string-array resources; the default 0 names none, and
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string counts as invalid here; a null filename passes, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean isFilenameValid = !"".equals(filename);
            saveAfterExpanding = isFilenameValid
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this intent was handled stops the expansion before
                // any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the current playlist's id and title and is held in the
                        // field so a cancel can reach it during addTracks.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                        if (playlistExpander != null) {
                            String[] filesInRes = resources.getStringArray(filesResId);
                            String[] titlesInRes = resources.getStringArray(titlesResId);
                            String[] descriptionsInRes = resources.getStringArray(descriptionsResId);
                            String[] trackTypesInRes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied before the tracks are added so the built playlist
                            // keeps the original's description, category, author and image.
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = playlistExpander.addTracks(filesInRes,
                                    titlesInRes, descriptionsInRes, trackTypesInRes).build();
                        }
                    }
                }

                // A cancel during the build wins over any result the builder produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(finishedIntent);
                    }

                    // Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, emptyPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or a missing or empty filename
            // ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            @SuppressWarnings("CanBeFinal")
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, intent.getStringExtra(
                    EXTRA_FILENAME));
        }
    }

    /**
     * Returns the loaded playlist only when the loader neither was cancelled nor failed and the
     * saved copy is young enough; every other outcome returns null with the reason left in the
     * status, except a cancelled load, which keeps LOADING and is caught by the caller's
     * cancellation check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        @SuppressWarnings("CanBeFinal")
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this,
                        filename);
                if (playlistLoader.isCancelled()) {
                    playlist = null;
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                } else { // load from disk
                    long age = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less turns the check off. With the one-day default, a
                    // timestamp 90,000,000 ms old gives age 90,000,000 > 86,400,000, so STALE; a
                    // timestamp in the future gives a negative age and is STALE too.
                    if (maxAgeMilliSeconds > 0
                            && (age < 0 || age > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O failures; both
                // leave playlist null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success it broadcasts PLAYLIST_SAVED
     * and returns, and every failure, including an IOException from save, falls through to one
     * ERROR_SAVING path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist is stored in playlistLoader, which is why onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent finishedIntent = new Intent();
                    finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finishedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(finishedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared preference together; commit writes synchronously, so the
     * persisted status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last persisted status, which remains after the service stops; returns UNKNOWN when
     * none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 fails the maxAgeMilliSeconds >
     * 0 test in loadPlaylist, so a saved copy of any age is accepted.
     */
    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio39274_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Make sure the playlist is loaded from disk if it's available.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status is read at send time, so callers set it first; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String emptyPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (emptyPlaylistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, emptyPlaylistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
