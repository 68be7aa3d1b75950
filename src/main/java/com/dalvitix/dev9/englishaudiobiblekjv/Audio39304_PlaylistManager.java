/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled in onStartCommand on the main thread so they can reach a job
 * that is already running. Each job records its progress through setStatus, both in a volatile
 * field and in private SharedPreferences, so other components can poll getStatus even when the
 * service is not running. Results go out as local broadcasts; failures and cancellations all use
 * the single ACTION_PLAYLIST_INFO action with the status name attached. A loaded or expanded
 * playlist is cached in a static field: EXPAND reads it, so a LOAD or setCurrentPlaylist must come
 * first, and SAVE writes whatever it holds. The store and builder fields expose the work in
 * progress so that cancel and onDestroy can stop it.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio39304_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action string; with its trailing dot removed it also names the
     * SharedPreferences file used by setStatus and getStatus.
     */
    private static String actionPrefix = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39304.PlaylistManager.";
    public static String getActionPrefix() {return actionPrefix;};

    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent on the main thread; the worker checks it before
     * expanding and after loading.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by every load and save, so it always refers to the most recent file operation that
     * cancel or onDestroy may need to stop.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder builder;

    // cached copy of the playlist that is loaded or expanded, for others to use
    private static Playlist currentPlaylist;
    /**
     * Static, so the cached playlist outlives a service instance that is destroyed between
     * intents.
     */
    static void setCurrentPlaylist(Playlist playlist) {Audio39304_PlaylistManager.currentPlaylist = playlist;}
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    private LocalBroadcastManager broadcaster;

    public Audio39304_PlaylistManager() {
        super("Audio39304_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in this class goes through it; local broadcasts
        // stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is deliberately left alone, so a save that has started is not cut short
        // when the service is destroyed; loads and builds are cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
                // Defaults to one day when the extra is missing; createLoadIntent always passes 0,
                // which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once; with null, broadcastError adds no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and wins even when a playlist
                    // came back, so a cancelled load never replaces the cached playlist.
                    if (cancelled || (store != null && store.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist finds the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status tells receivers why: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers can turn this name back into a constant with
                        // PlaylistStatus.valueOf.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the cached playlist; without one it ends with
                // ERROR_EXPANDING and no ids.
                Playlist initialPlaylist = getCurrentPlaylist();
                if (initialPlaylist != null) {
                    String playlistId = initialPlaylist.id;  // reported with error broadcasts
                    // All four ids must name existing string-array resources; the 0 default names
                    // none.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING after the expand broadcast.
                    final boolean saveAfterExpand = "".equals(filename)
                            ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the build starts ends expansion without
                    // touching resources.
                    if (cancelled)  {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so that cancel or onDestroy can call
                            // builder.cancel while addTracks or build is still running.
                            builder = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
                            if (builder != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Header fields come from the cached playlist; only the tracks
                                // come from the four resource arrays.
                                builder.description = initialPlaylist.description;
                                builder.category = initialPlaylist.category;
                                builder.author = initialPlaylist.author;
                                builder.imageUrl = initialPlaylist.imageUrl;
                                expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during the build takes priority over any playlist it
                    // returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist before the broadcast and the
                        // cache update.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs on the same worker thread right after the expand broadcast,
                        // so the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the save starts so that onDestroy will not cancel the store.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is cached; with nothing cached, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is done in onStartCommand
            }
        }
    }

    /**
     * Intent extra keys
     */
    public static final String EXTRA_FILENAME
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";

    /**
     * Request actions are private; outside callers get a load intent through createLoadIntent.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";


    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * A single action carries every error and cancellation; receivers use EXTRA_STATUS to tell
     * them apart.
     */
    public static final String ACTION_PLAYLIST_INFO
            = getActionPrefix() + "broadcast.ERROR";

    /**
     * The field is set first so broadcastError and the NOT_LOADED broadcast pick up this status.
     * commit writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences are written, so the broadcasts that follow see
        // the new status even if the write fails.
        this.status = status;
        // The prefix is cut by one character, dropping its trailing dot, and the result is the
        // preferences file name that getStatus reads.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring
                (0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // persisted so the status can be read later through getStatus
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                (getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = getStatus(context) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True while a load or an expansion is persisted as in progress.
        boolean isLoaadingOrExpanding = status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
        return isLoaadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True while a save or an expansion is persisted as in progress.
        boolean isLoaadingOrSaving = status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
        return isLoaadingOrSaving;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio39304_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the staleness check, so a stored playlist of any age is
        // returned.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each error broadcast carries the current status name, plus a filename and playlist id only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_INFO);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when it loaded and is fresh; otherwise it returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // For example, with maxAgeMillis at one day (86,400,000) and a timestamp two
                    // days back, age is 172,800,000, which is over the limit, so the playlist is
                    // STALE; a timestamp in the future gives a negative age and is STALE too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails before any file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader held in store; because the status is SAVING,
            // onDestroy leaves it running.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
