/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static currentPlaylist shared with the rest of the app, and each outcome
 * is reported through local broadcasts. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * getStatus helpers. A CANCEL intent is handled in onStartCommand on the main thread by flagging
 * the running loader or builder, and onHandleIntent checks those flags before it broadcasts a
 * success. Expanding reads currentPlaylist, so a playlist must be loaded or set before an EXPAND
 * request is queued.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39253_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors. It is replaced when a load
     * or an expansion succeeds, and it is read as the source by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread. broadcastError and broadcastPlaylistNotLoaded
     * send its current name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Holds whichever loader the last load or save created, so a cancel or onDestroy can reach the
     * one in progress.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND handled
     * afterwards by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio39253_PlaylistManager() {
        super("Audio39253_PlaylistManager");
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled; the builder is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onHandleIntent would only see it after the current
        // request finished. The intent still goes to super, which queues it, and onHandleIntent
        // then ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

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
                // Defaults to one day when the extra is absent. A value of zero or less turns the
                // age check in loadPlaylist off, and createLoadIntent asks for exactly that.
                final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS
                );

                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage.
                if (filename == null ||
                    "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Any one of the three cancellation signals turns even a successful load into
                    // CANCELLED_LOADING, so no loaded broadcast follows a cancel.
                    if (!cancelled &&
                        (store == null || !store.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            // A null result can mean STALE, NOT_FOUND or ERROR_LOADING. The
                            // status extra tells which.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the id, the metadata and the error reports all come
                // from the same playlist.
                final Playlist playlistToExpand = currentPlaylist;
                final String playlistToExpandId = playlistToExpand != null ?
                    playlistToExpand.id :
                    null;

                if (playlistToExpand != null) {
                    // A missing resource id arrives as 0, which getStringArray rejects, so all
                    // four id extras must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A missing filename
                    // still passes this test, and savePlaylist then turns it into ERROR_SAVING.
                    final boolean saveExpandedPlaylist = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false
                    ) && !"".equals(filename);
                    Playlist expandedPlaylist = null;
                    // Stops the early cancel below from being broadcast a second time by the
                    // checks that follow.
                    boolean cancelReported = false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        cancelReported = true;
                    } else if (playlistToExpand != null) {
                        final Resources res = this.getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                playlistToExpand.id,
                                playlistToExpand.title
                            );

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The builder receives only the id and title in its constructor,
                                // so the other metadata is copied across before the tracks are
                                // added.
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                // A cancel that arrives from the main thread during this call is
                                // picked up afterwards through expander.isCancelled().
                                expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // A cancel during building takes precedence over any result, even a non-null
                    // one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else if (!cancelReported) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before the broadcast makes
                            // it currentPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);

                            // The save runs after the expanded broadcast. Listeners therefore see
                            // EXPANDED first, followed by either SAVED or an ERROR_SAVING error
                            // broadcast.
                            if (saveExpandedPlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore, done in onStartCommand()
            }
        }
    }

    /**
     * Returns the stored playlist only when the load neither failed nor was cancelled and the
     * playlist is fresh enough; otherwise it returns null and leaves the reason in status.
     * Example: with a max age of 86,400,000 and a stored timestamp 172,800,000 ms before now, age
     * is over the limit, so the result is STALE and null is returned. A timestamp in the future
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // The time is taken before reading, so the age is measured up to the moment of the
                // request rather than the end of the load.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (!store.isCancelled() &&
                    !store.hasFailed()) {
                    long age = now - store.timestamp;

                    if (maxAgeInMillis > 0 &&
                        (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch takes the playlist out of the loader, and AudioService
                        // receives it before onHandleIntent broadcasts it.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is kept apart from other I/O errors, so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts SAVED. A null playlist,
     * a null or empty filename, or an IOException all lead to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces store, so onDestroy can see this loader; it leaves the loader running while
            // status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its enum name with commit(). commit() writes
     * synchronously, so getStatus called from another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        final SharedPreferences sp = getSharedPreferences(PREF_LOCATION, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREF_LOCATION, Context.MODE_PRIVATE);

        if (sp != null &&
            sp.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    /**
     * These helpers reflect the last persisted status, not whether a worker thread is actually
     * busy at that moment.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // *****************************************
    // Intent Information (actions and extras)
    // *****************************************
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager.";
    /**
     * Extras use a prefix different from the one for actions and broadcasts, so senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Actions (Intent.getAction())
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts (Intent.getAction())
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Data (Intent.get[type]Extra)
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The same preferences file is read by getStatus, so the status outlives any one service
     * instance.
     */
    private static final String PREF_LOCATION = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39253.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a LOAD request for startService. A max age of 0 turns the staleness check off, so any
     * stored playlist that loads without error counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent playlFileIntent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio39253_PlaylistManager.class
        );

        playlFileIntent.putExtra(EXTRA_FILENAME, filename);
        playlFileIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return playlFileIntent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as the loaded broadcast: the expanded playlist becomes current before
            // receivers are told.
            currentPlaylist = expandedPlaylist;

            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra is always present, but the filename and playlist id are added only when
     * non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcast);
    }
}
