/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from string-array resources named in the intent,
 * and SAVE writes the current playlist to a file. The static current playlist links these steps. A
 * successful load or expand replaces it, and expand and save read it. Each step records a
 * PlaylistStatus in private shared preferences, where the static helpers let other components
 * query progress, and reports its outcome as a local broadcast. CANCEL is acted on in
 * onStartCommand on the main thread, not in the queue.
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
 * An IntentService that loads, expands and saves playlists in the background
 * and reports the outcome through local broadcasts.
 */
public class Audio39313_PlaylistManager extends IntentService {

    // Prefix of the extras attached to the intents and broadcasts of this service
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";

    // The current playlist, shared with the clients of this service
    private static Playlist currentPlaylist;

    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX; the two strings
     * differ, so senders and receivers must pair each with the right one.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread. loadTask holds the loader of the
     * latest load or save, since savePlaylist reuses this field.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to shared preferences and starts as UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39313_PlaylistManager() {
        super("Audio39313_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so nothing can be broadcast before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through loadTask, so while the status is SAVING the loader is left to
        // finish. Only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isPending() || loadTask.isRunning()) {
                // The task is still running, and it's not saving the Playlist
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here because onHandleIntent handles queued intents one at a time on the
            // worker thread. Catching CANCEL on the main thread lets it set the flag and stop the
            // tasks while an earlier LOAD or EXPAND is still running.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL is still passed on and queued like any other intent; its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Load
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                // Default maximum age: one day
                long maxAge = intent.getLongExtra(
                        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over the result: a playlist loaded while
                    // CANCEL arrived is not broadcast as loaded.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        // A null result covers stale, not-found and failed loads; the status extra
                        // in the broadcast tells receivers which one.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expand
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so a LOAD or an earlier EXPAND must
                // have set it first.
                final Playlist parentPlaylist = currentPlaylist;
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String parentPlaylistId = parentPlaylist.id;
                Resources res;
                // Missing resource-ID extras default to 0.
                final int filesResourceId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                final int titlesResourceId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                final int descriptionsResourceId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId = intent.getIntExtra(
                        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                // A null filename passes the empty-string test. With the flag set, savePlaylist
                // then rejects it, sets ERROR_SAVING and broadcasts an error.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                    return;
                } else if ((res = getResources()) != null) {
                    // The builder keeps the parent's id and title, and the lines below copy its
                    // category, author, description and image, so the expanded playlist replaces
                    // the parent under the same id.
                    this.expandTask = new Playlist.PlaylistBuilder(parentPlaylistId,
                            parentPlaylist.title);
                    if (expandTask != null) {
                        final String[] filesArray, titlesArray, descriptionsArray,
                                trackTypesArray;

                        filesArray = res.getStringArray(filesResourceId);
                        titlesArray = res.getStringArray(titlesResourceId);
                        descriptionsArray = res.getStringArray(descriptionsResourceId);
                        trackTypesArray = res.getStringArray(trackTypesResourceId);

                        expandTask.category = parentPlaylist.category;
                        expandTask.author = parentPlaylist.author;
                        expandTask.description = parentPlaylist.description;
                        expandTask.imageUrl = parentPlaylist.imageUrl;
                        expandedPlaylist = expandTask.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
                // Cancellation during the build is checked before success, so a playlist built
                // while CANCEL arrived is reported as CANCELLED_EXPANDING.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then the expanded playlist becomes current
                    // through the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        // broadcastPlaylistSaved is called in savePlaylist
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Save
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist targetPlaylist = currentPlaylist;
                savePlaylist(targetPlaylist, filename);
                // broadcastPlaylistSaved is called in savePlaylist()
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling intents is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist from a file.
     * @param filename - The name of the file containing the playlist to be loaded
     * @param maxAgeMilliSecs - The maximum age (in milliseconds) of a playlist that
     *                          is still considered fresh. Specify 0 if you never
     *                          want a playlist to be considered "stale".
     * @return - The loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            long now, age;

            try {
                // now is read before the file is loaded, so the age runs from the time of this
                // request back to the timestamp stored in the file.
                now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    age = now - loadTask.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp from two days
                    // ago gives an age of 172,800,000 ms, so the status is STALE and null is
                    // returned. A timestamp in the future (negative age) is also treated as stale.
                    // A max age of 0 accepts any age.
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loadTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves a playlist into a file that can be later loaded using
     * {@link #loadPlaylist(String, long)}
     * @param playlist - A reference to the playlist object being saved
     * @param filename - The name of the file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Placing the saving loader in loadTask, with the status SAVING, lets onDestroy
            // recognise a save in progress and leave it running.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            } else {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // sees the newly loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current before receivers are notified, so a following
            // SAVE intent writes the expanded version.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always sent. The filename and playlist id are added only when known, so
     * receivers must allow either extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    //-----------------------------------------------
    // Keeping track of the Audio39313.PlaylistManager's status in the
    // shared preferences
    //-----------------------------------------------
    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so once setStatus returns, getStatus called from another
        // component sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored string must be a
     * PlaylistStatus constant name, and setStatus stores only name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper conScope) {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = conScope.getSharedPreferences(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager", MODE_PRIVATE);
        String statusNameKey = "STATUS";

        if (prefs != null && prefs.contains(statusNameKey)) {
            resultStatus = PlaylistStatus.valueOf(
                    prefs.getString(statusNameKey, PlaylistStatus.UNKNOWN.name())
            );
        }

        return resultStatus;
    }

    static boolean isExpanding(ContextWrapper conScope) {
        return PlaylistStatus.EXPANDING.equals(getStatus(conScope));
    }

    /**
     * Each helper reads the persisted status once, so it reflects the last setStatus call of the
     * service, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper conScope) {
        final PlaylistStatus currentStatus = getStatus(conScope);
        return PlaylistStatus.LOADING.equals(currentStatus)
                || PlaylistStatus.EXPANDING.equals(currentStatus);
    }

    static boolean isSavingOrExpanding(ContextWrapper conScope) {
        final PlaylistStatus currentStatus = getStatus(conScope);
        return PlaylistStatus.SAVING.equals(currentStatus)
                || PlaylistStatus.EXPANDING.equals(currentStatus);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio39313_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 means the loaded file counts as fresh whatever its timestamp.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
}
