/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader and checks its age. An expand builds a full playlist from four resource
 * string arrays with Playlist.PlaylistBuilder, and a save writes a playlist through a loader. The
 * loaded or expanded playlist is kept in a static field that other classes share, and each step's
 * status is kept both in a volatile field and in shared preferences, so static helpers can read it
 * from any context. A cancel request is handled in onStartCommand before it is queued: it flags
 * the service and cancels the active loader and expander.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static com.dalvitix.dev9.englishaudiobiblekjv.PlaylistStatus.*;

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

public class Audio39258_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is replaced after each successful load
     * or expansion, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    /**
     * volatile makes writes on the worker thread visible to onDestroy, which runs on the main
     * thread. Every change goes through setStatus, which also persists it.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Preference file that holds the last status under the key STATUS, which getStatus reads back.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39258.PlaylistManager";
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39258.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * onHandleIntent builds its extra keys again from this same prefix, so senders must use these
     * exact strings.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * These three fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread. Each new load and each save replaces loader. cancelled is
     * never reset, so once a cancel arrives, every later load or expand handled by this instance
     * reports cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio39258_PlaylistManager() {
        super("Audio39258_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast sent from onHandleIntent has a
        // manager. These broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is torn down, including after stopSelf in onStartCommand. It cancels
     * work that is still pending or running: it sets the loader's state directly, and it asks the
     * expander to cancel through its own method.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while a save is in progress
        if (status != SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // A loader that has already finished keeps its final state.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start request, before super queues the intent. That lets a
     * cancel take effect while an earlier request is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel the active loader and expander
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // After this the system calls onDestroy, which also cancels any pending work.
                stopSelf();
            }

        }
        // The cancel intent is still queued here and reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are handled one at a time on a single worker thread, so load, expand and save never
     * overlap. Each branch sets its starting status first, so the static helpers see LOADING,
     * EXPANDING or SAVING through preferences while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
                final String filename = intent.getStringExtra(FILENAME_EXTRA);

                final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
                // Defaults to one day when the sender gave no max age. createLoadIntent always
                // passes 0, which turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If cancelled, quit now.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        // The check comes after loading, so a cancel that arrived during the load
                        // discards any playlist returned and leaves currentPlaylist unchanged.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast an intent to let the receiver know it can load this playlist from the manager
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist on it gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id; the playlist itself must be fetched
                            // through getCurrentPlaylist.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast an intent to let the receiver know there was a problem
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Build the full playlist from the resource arrays
                setStatus(EXPANDING);
                Playlist workingPlaylist = null;
                // Expansion starts from the playlist of the last successful load or expansion.
                // Without one it fails at once with ERROR_EXPANDING and an error broadcast that
                // carries neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so senders must
                    // supply all four ids.
                    final int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
                    final int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
                    final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
                    final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
                    // Requires the SAVE_AFTER_EXPANDING flag and a filename that is not empty. A
                    // null filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new builder for each request, seeded with the current playlist's
                            // id and title. The metadata fields below are copied over before the
                            // tracks are added.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesId);
                                String[] titlesArray = resources.getStringArray(titlesId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                String[] mimetypesArray = resources.getStringArray(trackTypesId);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;

                                // addTracks returns the builder, so build() chains on it.
                                workingPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, mimetypesArray)
                                                        .build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel from onStartCommand or onDestroy during
                    // the build discards the result and currentPlaylist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (workingPlaylist != null) {
                        setStatus(EXPANDED);

                        // Notify the AudioService that the playlist was expanded
                        AudioService.onPlaylistExpanded(workingPlaylist);

                        if (workingPlaylist != null) {
                            // Broadcast an intent to let the receiver know the playlist was expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as after a load, so receivers of the
                            // id find the expanded playlist.
                            currentPlaylist = workingPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, workingPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Optionally save the expanded playlist to the file system
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so within this one request the
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(workingPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled. Status says
     * which, except after a cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns here and leaves LOADING in place; the caller then sees
                // the cancel and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with a max age of one day (86,400,000 ms), a file stamped 90,000,000 ms
                // before now is over the limit and becomes STALE. A timestamp later than now gives
                // a negative age, which is also STALE.
                long loaderAge = now - loader.timestamp;

                // A file older than maxAgeMillisecs is stale. If maxAgeMillisecs == 0, bypass this check.
                if ((maxAgeMillisecs > 0) && (loaderAge < 0 || loaderAge > maxAgeMillisecs)) {
                    setStatus(STALE);
                }
                else {
                    // Only a file within the age limit yields a playlist. A stale one returns null
                    // with STALE, so the caller broadcasts PLAYLIST_NOT_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(FRESH);

                    // Notify the AudioService that the playlist was loaded
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException from save all end as
     * ERROR_SAVING with an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // This replaces the field, so onDestroy sees the save loader, and the SAVING status
            // set just above stops onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                success = true;
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);

                    // Broadcast an intent to let the receiver know the playlist was saved
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the status in memory and in preferences. commit() writes synchronously on the calling
     * thread, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status any instance wrote, so it works even when the service is not running.
     * It returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == EXPANDING;
    }

    /**
     * True from the moment a load or expand request sets its starting status until a later status
     * replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == LOADING || playlistStatus == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == SAVING || playlistStatus == EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; pass it to startService to queue a load.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(
                ACTION_LOAD,
                null, // Won't use Uri data
                context,
                Audio39258_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the file regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sends the current status name, plus whichever of filename and playlist id is not null.
     * Callers must set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an intent to let the receiver know there was some problem
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers can match every action and broadcast name here by this shared prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
