/*
 * Runs playlist loading, expanding and saving on a worker thread, one intent at a time. It reports
 * each outcome as a local broadcast and writes its progress as a status name into private shared
 * preferences, so other components can read it through getStatus and the is… helpers without
 * binding to the service. The playlist that was loaded or expanded lives in a static field shared
 * by all instances. Expand and save read that field, so a load or a setCurrentPlaylist call must
 * come first. Cancel requests arrive in onStartCommand on the main thread and stop the loader or
 * builder that onHandleIntent is using; onDestroy does the same. An expand can go on to a save
 * when the intent asks for it.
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

public class Audio39256_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in int arithmetic. It is used only when a load
     * intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String INTENT_SERVICE_NAME = "Audio39256_PlaylistManager";

    /**
     * The status is kept in preferences rather than only in a field, so it outlives this service
     * instance and can be read from any ContextWrapper.
     */
    private static final String PREF_FILE_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39256.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private LocalBroadcastManager m_broadcaster;
    /**
     * Written on the worker thread after a successful load or expand, and read by later expand and
     * save requests.
     */
    private static Playlist s_currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean m_cancelled;
    private volatile Playlist.PlaylistBuilder m_playlistBuilder;
    private volatile Playlist.PlaylistLoader m_playlistLoader;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * it into EXTRA_STATUS, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus m_status;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it parses the stored enum
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                ctx,
                Audio39256_PlaylistManager.class
        );
        intent.putExtra(
                EXTRA_FILENAME,
                playlistFilename
        );
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                (long) 0
        );
        return intent;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        s_currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return s_currentPlaylist;
    }

    /**
     * The name is passed to IntentService for its worker thread. The UNKNOWN status here is set in
     * memory only; preferences are untouched until setStatus runs.
     */
    public Audio39256_PlaylistManager() {
        super(INTENT_SERVICE_NAME);

        m_status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        m_broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the load if the service is destroyed during it, unless the playlist
        // is being saved.
        if (m_status != PlaylistStatus.SAVING) {
            if (m_playlistLoader != null) {
                if (m_playlistLoader.isPending() || m_playlistLoader.isRunning()) {
                    // The loader is stopped by assigning its state field directly, whereas the
                    // builder below has a cancel() method.
                    m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Stop an expansion in progress.
        if (m_playlistBuilder != null) {
            if (m_playlistBuilder.isPending() || m_playlistBuilder.isRunning()) {
                m_playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent. A cancel takes effect at
        // once here, instead of waiting behind the job that onHandleIntent is running; the queued
        // CANCEL is then ignored there.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                m_cancelled = true;
                if (m_playlistLoader != null) {
                    m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (m_playlistBuilder != null) {
                    m_playlistBuilder.cancel();
                }
                // Asks the service to stop; onDestroy then also cancels any pending or running
                // loader or builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    // Ignore the request.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The status extra carries ERROR_LOADING, and the filename extra is left out
                    // when the name is null.
                    broadcastError(playlistFilename, null);
                    return;
                }

                playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                // Cancellation may happen on the main thread while the load runs, so the flag and
                // both workers are checked afterwards. The loaded playlist is then dropped and not
                // stored as current, even if loadPlaylist already passed it to AudioService.
                if (m_cancelled || (m_playlistLoader != null && m_playlistLoader.isCancelled()) || (m_playlistBuilder != null && m_playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // The status from loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
                // receivers why nothing was loaded.
                if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, m_status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFilename);
                    m_broadcaster.sendBroadcast(i);
                }
                else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on a successful load, so a failed
                        // load leaves the previous one in place.
                        s_currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        m_broadcaster.sendBroadcast(i);
                    }
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the track arrays whose resource IDs
                // are given in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current static playlist. When there is none,
                // ERROR_EXPANDING is broadcast with neither filename nor ID.
                playlist = s_currentPlaylist;
                if (playlist != null) {
                    Playlist sourcePlaylist = playlist;
                    String playlistId = playlist.id;
                    // All four IDs must name string-array resources. A missing extra yields 0,
                    // which names no resource, so getStringArray below would throw.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty name turns off saving. A null name leaves the flag set, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(playlistFilename)) {
                        saveAfterExpanding = false;
                    }

                    if (m_cancelled) {
                        // Cancelled; don't build the list.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            // Expand the playlist.
                            Resources res = getResources();
                            if (res != null) {
                                // The builder is kept in a field so onStartCommand and onDestroy
                                // can cancel it while build() runs. It starts from the old
                                // playlist's ID and title, and the remaining metadata is copied
                                // across before the tracks are added.
                                m_playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (m_playlistBuilder != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    m_playlistBuilder.description = playlist.description;
                                    m_playlistBuilder.category = playlist.category;
                                    m_playlistBuilder.author = playlist.author;
                                    m_playlistBuilder.imageUrl = playlist.imageUrl;
                                    playlist = m_playlistBuilder
                                            .addTracks(filenames, titles, descriptions, trackTypes)
                                            .build();

                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancel during the build is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist; the current playlist stays unchanged.
                    if (m_playlistBuilder != null && m_playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Records the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        if (playlist != null) {
                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE writes the expanded version.
                            s_currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            m_broadcaster.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so after an expand-and-save the stored status is the
                            // save result, not EXPANDED. BROADCAST_PLAYLIST_SAVED follows the
                            // EXPANDED broadcast.
                            savePlaylist(playlist, playlistFilename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to the specified file.
                setStatus(PlaylistStatus.SAVING);
                playlist = s_currentPlaylist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING.
                savePlaylist(playlist, playlistFilename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the playlist is
     * fresh enough. Along the way it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. The loader is
     * kept in a field so a cancel can reach it during load().
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        m_playlistLoader = new Playlist.PlaylistLoader();
        if (m_playlistLoader != null) {
            try {
                // The clock is read before load(), so the age is measured from when the request
                // started.
                long currentMillisecs = System.currentTimeMillis();
                m_playlistLoader.load(this, playlistFilename);

                // A cancel returns without changing the status, leaving the caller's LOADING in
                // place; a failure sets ERROR_LOADING.
                if (m_playlistLoader.isCancelled() || m_playlistLoader.hasFailed()) {
                    if (m_playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillisecs = currentMillisecs - m_playlistLoader.timestamp;
                // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
                // the age exceeds the limit and the result is STALE. A timestamp later than now
                // gives a negative age and is also stale, and a max age of 0 or less skips the
                // check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // Ignore a stale playlist.
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = m_playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && (playlistFilename != null && !"".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, wrapping the playlist so its save() writes it
            // to the file.
            m_playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (m_playlistLoader != null) {
                try {
                    m_playlistLoader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, playlistFilename);
                    m_broadcaster.sendBroadcast(i);
                    // Returning here skips the error path below. Every other path, whether bad
                    // input or an IOException, falls through to ERROR_SAVING.
                    return;
                }
                catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The status extra comes from m_status. The filename and playlist ID extras are added only
     * when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio39256_PlaylistManager.EXTRA_STATUS, m_status.name());
        if (playlistFilename != null) {
            i.putExtra(Audio39256_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            i.putExtra(Audio39256_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        m_broadcaster.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status is stored before any
     * broadcast that follows it is sent.
     */
    private void setStatus(PlaylistStatus status) {
        m_status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio39256_PlaylistManager.PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
