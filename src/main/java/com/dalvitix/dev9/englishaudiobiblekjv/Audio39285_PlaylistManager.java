/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the inline expand steps or savePlaylist. Each step records a status with
 * setStatus, which also persists it to shared preferences so other components can poll it through
 * getStatus and the is... helpers. A successful load or expand becomes the static current
 * playlist, which later expand and save requests read. A cancel request is caught in
 * onStartCommand on the calling thread, where it cancels the active loader or builder and stops
 * the service.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39285_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate, so the broadcast helpers may only be called after the service has been
     * created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. savePlaylist also reuses it for saving, so it holds whichever load or save
     * ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for every later
     * request this service instance handles.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; setStatus keeps it equal to the value persisted in
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance of the service and outlives any one of them;
     * expand and save requests read it, and the load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(final Playlist playlist) { // Remember the current playlist so that it can be expanded or saved
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio39285_PlaylistManager() {
        super("Audio39285_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save in progress, so it is left running; only a
        // load that is running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (builder != null)
                    builder.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has a
        // branch for it that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) { // Load an existing playlist from a file
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over any result, so a playlist that finished loading just as a
                // cancel arrived is still reported as an error with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                }
                else
                    broadcastNotLoaded(filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) { // Expand an existing playlist and optionally save it to a file if that's requested
            setStatus(PlaylistStatus.EXPANDING);

            // Set by a previous load or expand broadcast; with no current playlist there is
            // nothing to expand.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String basePlaylistId = basePlaylist.id;
            // Each of these ids must name a string-array resource for getStringArray below; a
            // missing extra yields 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so savePlaylist receives null and reports
            // ERROR_SAVING instead of skipping the save.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }
            else {
                if (basePlaylist != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        // Create a builder for the expanded playlist
                        builder = new Playlist.PlaylistBuilder(
                            basePlaylist.id,
                            basePlaylist.title
                        );
                        if (builder != null) {
                            // Fetch the raw data needed to create or expand the playlist
                            final String[] trackSourceFilePaths = r.getStringArray(filesResId);
                            final String[] trackTitles = r.getStringArray(titlesResId);
                            final String[] trackDescriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypeCodes = r.getStringArray(trackTypesResId);

                            // Copy the playlist's settings, add the new track data and build the expanded playlist
                            builder.author = basePlaylist.author;
                            builder.category = basePlaylist.category;
                            builder.description = basePlaylist.description;
                            builder.imageUrl = basePlaylist.imageUrl;
                            // The four arrays are passed together to addTracks, which receives
                            // them in matching order.
                            expandedPlaylist = builder.addTracks(trackSourceFilePaths, trackTitles, trackDescriptions, trackTypeCodes).build();
                        }
                    }
                }
            }

            // Checked before the result, so a build that was cancelled part-way is reported as
            // cancelled even if it returned a playlist.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the audio service that the playlist was expanded
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Sets the expanded playlist as current before any save, so a save request that
                // arrives later writes the expanded version.
                broadcastExpanded(expandedPlaylist);

                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) { // Save an existing playlist
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing filename makes savePlaylist report
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            boolean maxAgeExceeded;

            try {
                // Sampled before the load, so the age is measured from when the request started
                // rather than when the file finished reading.
                final long now = System.currentTimeMillis(); // Decide if it's too old to load
                loader.load(this, filename);
                // A cancelled load returns null without changing status, which stays LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                final long age = now - loader.timestamp;
                // A limit of 0 or less disables the check. Otherwise the file is stale when its
                // timestamp lies in the future or is older than the limit. With the one-day
                // default, a two-day-old file gives 172,800,000 > 86,400,000, so the status
                // becomes STALE and null is returned.
                maxAgeExceeded = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
                if (maxAgeExceeded) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    final Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service about the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy sees SAVING and leaves this save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for null input, an empty filename or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // The same preferences file name is used in getStatus, so both must change together.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                e.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
            Audio39285_PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name (NOT_FOUND, STALE or ERROR_LOADING) so receivers can tell why
        // nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD, null, c, Audio39285_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME, filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            Audio39285_PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of the error identifies which operation failed; the filename and
        // playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix for every action and broadcast name below, which receivers must match exactly.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39285.PlaylistManager.";
    }

    // Intent actions
    private static final String ACTION_LOAD
            = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE
            = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND
            = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL
            = getActionPrefix() + "action.CANCEL";

    // Intent broadcasts
    private static final String ACTION_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR
            = getActionPrefix() + "broadcast.ERROR";

    // Extra parameters
    private static final String EXTRA_FILENAME
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which setStatus writes the status name and getStatus reads it.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
}
