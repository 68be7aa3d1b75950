/*
 * Runs playlist work in the background: it loads a playlist from a named file, expands the current
 * playlist with tracks taken from string-array resources, and saves the current playlist to a
 * file. Each request is handled in turn on the worker thread in onHandleIntent. Results go out as
 * local broadcasts: LOADED, NOT_LOADED, EXPANDED, SAVED, or ERROR carrying a status name. The
 * loaded or expanded playlist is kept in a static field, so an expand or save acts on whatever an
 * earlier load or expand left there. Each status change is also written to private preferences,
 * where the static helpers read it.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.annotation.SuppressLint;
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39275_PlaylistManager extends IntentService {

    /**
     * Request actions and result broadcasts both use the prefix from getActionPrefix, so they
     * share one namespace.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";

    private static final String CLASS_NAME = Audio39275_PlaylistManager.class.getSimpleName();

    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue is
     * empty, and a later instance in the same process still sees the last loaded or expanded
     * playlist.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why these
     * fields are volatile. Once true, it stays true for this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Last status set. broadcastError copies it into EXTRA_STATUS, so it must be current before
     * any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker creates the loader and builder, and the main thread reaches them here to cancel.
     * savePlaylist also replaces the loader with a saving one.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcastManager = null;

    public Audio39275_PlaylistManager() {
        super(CLASS_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, the loader field holds the saving loader, so it is not marked cancelled
        // while status is SAVING.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel is acted on here because onStartCommand runs on the main thread at once.
            // onHandleIntent would only reach it after the running task finished. The intent is
            // still queued by super, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // cancel the current load or expand (also see onDestroy)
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
        // IntentService queues the intent here for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before work starts, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename never reaches the loader. When filename is null, the
                // error broadcast carries no EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns. On a cancel, loadPlaylist
                    // leaves status at LOADING, so the CANCELLED_LOADING status is set here
                    // instead.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // if loading fails, don't give up;
                            // instead, broadcast a PLAYLIST_NOT_LOADED message
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS tells receivers why the load gave nothing: STALE,
                            // NOT_FOUND or ERROR_LOADING from loadPlaylist.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            if (playlist != null) {
                                // The playlist is made current before the broadcast, so receivers
                                // that call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a load or an earlier expand must
                // have set it first; without one, only ERROR_EXPANDING is broadcast.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false. The save
                    // flag is still read, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expanded = null;
                // A cancel that arrived before expansion starts skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }

                // A cancel during expansion calls expander.cancel(), so the builder's own flag is
                // checked, and any result it returned is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is given the expanded playlist. It becomes current only
                    // afterwards.
                    AudioService.onPlaylistExpanded(expanded);
                    setCurrentPlaylist(expanded);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(resultIntent);
                    // The save runs after the EXPANDED broadcast, so receivers learn of the
                    // expansion first; the status then moves through SAVING to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The intent supplies only the filename; the playlist saved is the current one,
                // and with none savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if the load neither failed nor was cancelled and the file is fresh.
     * Otherwise it returns null with the status set, or left at LOADING on a cancel. The loader is
     * kept in a field so cancel and onDestroy can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load runs, so a cancel on the main thread can
        // mark it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long loadAttemptTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with a one-day limit of 86,400,000 ms and a timestamp
                    // 100,000,000 ms before the attempt, the age exceeds the limit and the status
                    // is STALE. A timestamp after the attempt gives a negative age and is also
                    // STALE. A limit of 0 or less skips the check.
                    long fileAgeMillisecs = loadAttemptTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);    // pass the new playlist to the service
                    }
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

    private Playlist expandPlaylist(
            final Playlist playlist,
            final int filesResId,
            final int titlesResId,
            final int descriptionsResId,
            final int trackTypesResId) {
        Playlist expanded = null;
        Resources rsrc = getResources();
        if (rsrc != null && playlist != null) {
            // The builder takes the source's id and title, and lines below copy its other
            // metadata, so the expanded playlist keeps the same id.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (expander != null) {
                String[] files = rsrc.getStringArray(filesResId);
                String[] titles = rsrc.getStringArray(titlesResId);
                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                expander.category = playlist.category;
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return expanded;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, null filename or empty filename falls through to the ERROR_SAVING
        // report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist to save; onDestroy checks SAVING so that it
            // leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                // Returning here skips the error report below, which only failure paths reach.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preferences to storage before returning, so a reader calling getStatus
     * afterwards sees the new value.
     */
    @SuppressLint("ApplySharedPref")
    private void setStatus(final PlaylistStatus status) {
        // The field is set first; broadcastError reads it, not the preferences.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. Only setStatus writes the key, using
     * status.name(), so valueOf gets back the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while an expand is running or was left at EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting a request while a load or expand is under way.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Groups SAVING with EXPANDING, since an expand may end in a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent aimed at this service, so it is delivered to onHandleIntent as
     * ACTION_LOAD.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status name is read from the field, so callers set the status before calling. Filename
     * and playlist id are added only when non-null, so receivers must allow for either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Public so receivers can register for result actions; for example, the error action is this
     * prefix plus "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39275.PlaylistManager.";
    }
}
