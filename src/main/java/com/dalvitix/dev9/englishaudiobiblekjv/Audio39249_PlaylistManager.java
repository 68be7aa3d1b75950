/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist through
 * Playlist.PlaylistLoader and rejects it when too old, EXPAND rebuilds the current playlist with
 * tracks from four string-array resources through Playlist.PlaylistBuilder, and SAVE writes a
 * playlist back to a file. Results of LOAD and EXPAND go into a static field read through
 * getCurrentPlaylist, and each outcome is announced by a local broadcast named with
 * getActionPrefix. Every status change is also stored in private shared preferences so the static
 * status helpers work from any context. CANCEL is caught in onStartCommand on the main thread,
 * which is why the task fields and flags are volatile.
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

public class Audio39249_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and callers: LOAD and EXPAND replace it before broadcasting, EXPAND
     * and SAVE read it, and setCurrentPlaylist lets other code seed it.
     */
    private static Playlist loadedPlaylist = null;

    // Background tasks
    private volatile Playlist.PlaylistLoader loadTask; // also used for saving
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Written only through setStatus; broadcastError copies it into error broadcasts, and
     * onDestroy checks it to avoid cancelling loadTask while a save is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL start command on the main thread and read by the worker; nothing in this
     * class clears it, so a later LOAD with a filename on this instance also ends as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    // Used to send local broadcasts to registered receivers
    private LocalBroadcastManager broadcaster;


    /**
     * Constructor needed by Manifest parser
     */
    public Audio39249_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio39249_PlaylistManager");
    }


    /**
     * Lets other code install a playlist for a later EXPAND or SAVE without running a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local broadcast manager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // Because loadTask is reused for saving, a save in progress is left running; otherwise a
        // pending or running load is stopped by setting its state directly.
        if ((status != PlaylistStatus.SAVING) &&
                (loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
            // Signal the loading task to cancel
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            // Cancel the expansion task
            expandTask.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If cancelling, signal the cancellation and stop
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Set end flags to quickly stop the threads
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Stop servicing start commands immediately
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // If there's no intent, we might have been terminated by the OS
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; createLoadIntent always sends 0, which
                // turns the staleness check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // exit, we've got a problem
                }

                // Returns null for a stale, missing, failed or cancelled load and leaves the
                // reason in status.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // If loading or expanding was cancelled, report it and exit
                if (cancelled
                        || (loadTask != null && loadTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    // This check comes before the null test because a cancelled load returns null
                    // with status still LOADING; without it the cancel would be reported as
                    // PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Send local broadcast that playlist has been loaded
                        Intent bIntent = new Intent();
                        bIntent.setAction(Audio39249_PlaylistManager.getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers can fetch it through
                        // getCurrentPlaylist.
                        loadedPlaylist = playlist;
                        bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_FILENAME, filename);
                        bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                } else {
                    // Send local broadcast that playlist was not loaded
                    Intent bIntent = new Intent();
                    bIntent.setAction(Audio39249_PlaylistManager.getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_STATUS, status.name());
                    bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static playlist, so a LOAD or setCurrentPlaylist must come
                // first; otherwise ERROR_EXPANDING is reported with no id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {

                    // Kept so the cancel report after expansion can still name the playlist.
                    String playlistId = playlist.id;
                    // These ids default to 0 when the extra is absent and are passed unchanged to
                    // getStringArray.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the save flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this point stops the work before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Expand the playlist
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and title; the fields copied
                            // below carry the rest of the metadata into the rebuilt playlist.
                            expandTask = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (expandTask != null) {

                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expandTask.description = playlist.description;
                                expandTask.category = playlist.category;
                                expandTask.author = playlist.author;
                                expandTask.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING with
                    // the kept id, even if build returned a playlist.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the expanded playlist before receivers of
                        // PLAYLIST_EXPANDED do.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Send local broadcast that playlist has been expanded
                            Intent bIntent = new Intent();
                            bIntent.setAction(Audio39249_PlaylistManager.getActionPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers get the expanded playlist
                            // from getCurrentPlaylist.
                            loadedPlaylist = expandedPlaylist;
                            bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(bIntent);
                        }

                        // The playlist has been expanded; Save, if desired.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
                // been loaded or set, or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Stores a new loader in loadTask so cancellation can reach it, and returns the playlist only
     * when loading succeeded and the file is fresh; every other path returns null, with status
     * STALE, ERROR_LOADING or NOT_FOUND, or still LOADING after a cancel without failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before load, so age is measured from when loading began.
                long currentTimeMillis = System.currentTimeMillis();
                loadTask.load(this, filename);

                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // A max age of 0 or less disables the staleness check
                    long ageMillis = currentTimeMillis - loadTask.timestamp;
                    // With the one-day default of 86400000, a file stamped 25 hours earlier has an
                    // age of 90000000 and is STALE; a timestamp later than now gives a negative
                    // age and is STALE too.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loadTask.hasFailed()) {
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


    /**
     * Wraps the playlist in a new loader, writes it to filename and broadcasts PLAYLIST_SAVED; a
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Save the playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reusing loadTask means a CANCEL start command also sets this loader's state.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send local broadcast that playlist has been saved
                Intent bIntent = new Intent();
                bIntent.setAction(Audio39249_PlaylistManager.getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bIntent);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field for this instance and stores the name in shared preferences; commit writes
     * synchronously, so a getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // Let everyone else know the status too
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the name stored by setStatus from preferences rather than the field, so it needs no
     * service instance; UNKNOWN until something has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit LOAD intent for this service carrying only the filename and a max age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio39249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the shared ERROR broadcast; the status extra tells receivers which failure or
     * cancellation it was, and filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent bIntent = new Intent();
        bIntent.setAction(Audio39249_PlaylistManager.getActionPrefix() +
                "broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(Audio39249_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bIntent);
    }

    /**
     * Serves both as the preferences file name and, with a trailing dot, as the prefix of every
     * action and broadcast name.
     */
    private static final String PREFERENCES_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39249.PlaylistManager";
    public static String getActionPrefix() {
        return (PREFERENCES_NAME + ".");
    }

    private static final String PREF_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Actions are the prefix plus action.LOAD and so on, while broadcasts sent here use the same
     * prefix plus broadcast.NAME.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Extras use their own prefix, not derived from PREFERENCES_NAME.
     */
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These two extras appear only in broadcasts sent by this service, never in intents it reads.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

}
