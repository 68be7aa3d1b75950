/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome through local broadcasts and a status kept both in a field and in private shared
 * preferences. Load reads a file through a PlaylistLoader and accepts it only if its timestamp is
 * within a maximum age, then makes it the static current playlist. Expand rebuilds the current
 * playlist with tracks taken from four string-array resources and can then save it. Save writes
 * the current playlist to a named file. Cancel requests are handled in onStartCommand, on the main
 * thread, so they can flag and cancel the loader or builder while the worker is still busy.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39306_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager";

    /**
     * onHandleIntent matches requests to these action strings with equals; an unknown action does
     * nothing.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The same keys are used in request intents and in the broadcasts sent back.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is absent a load uses one day; a value of zero or less turns the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * setStatus writes the enum name under this key, and getStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance for as long as the process lives; in this
     * class it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, the loader field holds the saving loader, so it is not marked
        // cancelled here; a builder is cancelled in any state.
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

        // This runs on the main thread before the intent is queued, so a cancel can reach the
        // loader or builder that the worker thread is using at that moment.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so each later load or expand handled by
                // this instance ends as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The cancel intent still goes to super.onStartCommand below and is queued;
                // onHandleIntent then ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because these fields are written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Audio39306_PlaylistManager() {
        super("Audio39306_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status is set before the file name is checked, so each new request overwrites
                // the status left by the previous one.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                // Checked after the load finishes, so a cancel that arrives mid-load discards even
                // a fresh playlist. The builder check uses whatever builder the last expand in
                // this instance left in the field.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // can fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // The id is kept so the error broadcasts further down can name the playlist.
                String playlistId = playlistToExpand.id;
                boolean saveAfterExpanding = false;
                // A missing extra yields 0, and getStringArray throws Resources.NotFoundException
                // for an id that does not exist, so each of the four extras must name an existing
                // string array.
                final int textArrayIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int textArrayIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int textArrayIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int textArrayIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test. For example, a null name with the
                // flag true still calls savePlaylist, which then ends with ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();

                    if (resources != null) {

                        // The builder starts from the current playlist's id and title and copies
                        // its description, category, author and image URL. Its tracks come only
                        // from the resource arrays.
                        builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                        if (builder != null) {
                            String[] files = resources.getStringArray(textArrayIdFiles);
                            String[] titles = resources.getStringArray(textArrayIdTitles);
                            String[] descriptions = resources.getStringArray(textArrayIdDescriptions);
                            String[] trackTypes = resources.getStringArray(textArrayIdTrackTypes);
                            builder.description = playlistToExpand.description;
                            builder.category = playlistToExpand.category;
                            builder.author = playlistToExpand.author;
                            builder.imageUrl = playlistToExpand.imageUrl;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that reaches the builder during build is seen here and reported with
                // the id kept earlier.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, while the one before expansion is still
                    // the current one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after AudioService has been handed
                        // the expanded one, and before any save.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist moves the status from SAVING to SAVED or ERROR_SAVING and sends
                    // its own broadcasts.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded yet, this is null and savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when it was read and found fresh. Otherwise it returns null and
     * leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancel. The
     * caller reports a cancel as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time the load takes is not counted toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // do nothing.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long fileAge = now - loader.timestamp;
                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, fileAge exceeds the limit and the result is STALE. A timestamp later
                    // than now gives a negative age, which is STALE unless the check is off.
                    if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent makes this the
                        // current playlist.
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
     * A null playlist, or a null or empty file name, is reported as ERROR_SAVING without touching
     * the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel or onDestroy after this point acts on the
        // saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            // This early return means the code below runs only when save throws an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * The field is updated first so that broadcasts sent next read the new value. commit writes
     * synchronously, so getStatus in another component sees the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences  sharedPrefs = Audio39306_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored. valueOf accepts only names of PlaylistStatus
     * constants, which is all that setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * These helpers read the persisted status, so callers can check progress without a reference
     * to the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio39306_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio39306_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio39306_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the freshness check off, so a file read this way is accepted however
     * old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39306_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status is always included; the file name and playlist id are added only when they are
     * known, so receivers must allow for either being absent.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This string lacks the "action." and "broadcast." segments, so it is a prefix of every action
     * and broadcast name here but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39306.PlaylistManager.";
    }
}
