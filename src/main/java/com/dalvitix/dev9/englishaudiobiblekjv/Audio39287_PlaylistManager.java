/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast. The working playlist sits in a static field that
 * outlives each service instance. Expand and save both read that playlist, so a load or
 * setCurrentPlaylist must come first, and load and expand replace it only on success. Every step
 * records its status in a volatile field and in private shared preferences, so the static query
 * methods can read progress from any context. Cancel requests act at once in onStartCommand on the
 * main thread, and the worker checks for them after its blocking calls.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists, one intent at a time,
 * and reports the results through local broadcasts.
 *
 * Use {@link #createLoadIntent(android.content.Context, String)} to create an intent that loads a playlist.
 */
public class Audio39287_PlaylistManager extends IntentService {

    // Internal actions to be passed to this service
    private static final String ACTION_LOAD = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.action.SAVE";
    /**
     * Cancel takes effect in onStartCommand as soon as it is sent; when its turn comes in the
     * queue, onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.action.CANCEL";

    // Broadcast actions that this service sends
    private static final String ACTION_PLAYLIST_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status and the filename, but no playlist ID, since nothing was loaded.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the current status name, plus the filename or playlist ID only when
     * one is known.
     */
    private static final String ACTION_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.ERROR";

    // Extras and the tags that they're stored under, which are sent to this service so that it knows what to do
    private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    /**
     * If the intent lacks it, the age limit defaults to one day; createLoadIntent sets 0, which
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four hold resource IDs of string arrays; a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras and the tags that they're stored under, which this service uses to broadcast results to the listening service/app
    private static final String EXTRA_PLAYLIST_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file where setStatus keeps the status under the key
     * "STATUS", so the status survives the service being stopped.
     */
    private static final String SHARED_PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager";

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service, which IntentService stops once its queue is
     * empty; load and expand replace it, and save and expand read it.
     */
    private static Playlist currentPlaylist; // keep at most one playlist in memory

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by
     * this instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Latest loader, used both to load and to save; volatile so the main thread can mark it
     * cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Latest builder from an expand; it stays set afterwards, so if it reports cancelled, later
     * loads in this instance report cancellation too.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio39287_PlaylistManager() {
        super("Audio39287_PlaylistManager");
    }

    /**
     * Replaces the playlist that later expand and save requests work on, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained after super.onCreate and before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled, except while a save is under way, so
        // that a save is left to finish writing.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An unfinished expansion is cancelled outright.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * If cancelling, then cancel tasks.
     * Don't make changes to shared variables otherwise.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a cancel reaches the running
        // task even while the worker is busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After the flags are set, stopSelf asks the service to stop, which leads to
                // onDestroy.
                stopSelf();
            }
        }
        // Queues every intent for onHandleIntent, the cancel intent included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Must be executed on a background thread.
     * This service processes one intent at a time, waiting for one to finish in order to process the next.
     *
     * Upon finishing, broadcast the status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Recorded before reading, so isLoadingOrExpanding reports true during the load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails at once; broadcastError then leaves out the filename
            // extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Blocks this worker thread; inside, the status is set to FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading: the cancel flag, a cancelled loader or a builder cancelled by
            // an earlier expand each turn this into CANCELLED_LOADING, even if a playlist came
            // back, and currentPlaylist is left unchanged.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status here says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                // Broadcast the status that explains why nothing was loaded
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;

            }
            if (playlist != null) {
                // Create an intent to broadcast what happened here
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Make it the current playlist
                currentPlaylist = playlist;

                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // Sent after currentPlaylist is replaced, so a receiver that calls
                // getCurrentPlaylist gets this playlist.
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null; // hold on to a local copy until we're done working with it, and only then save it as current
            // If there is no current playlist, then abort
            Playlist oldPlaylist = currentPlaylist;
            // Expanding needs a current playlist; without one, ERROR_EXPANDING is broadcast with
            // neither a filename nor an ID.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
                // Kept for the error broadcasts that follow the build.
                String playlistId = oldPlaylist.id;
                // All four IDs are needed: a missing one defaults to 0, for which getStringArray
                // throws Resources.NotFoundException, and nothing here catches it.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename passes this test, so savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before building skips the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the old playlist's ID and title; together with
                        // the four metadata fields below, these are all that is carried over,
                        // since the tracks come only from the resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            // Building blocks this thread; the main thread can stop it through
                            // cancel().
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled build is dropped, and currentPlaylist keeps the old playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // AudioService is told about the expansion while currentPlaylist still holds
                    // the old playlist, and it is passed the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the audio service know that the playlist was expanded.
                    AudioService.onPlaylistExpanded(playlist);

                    // Create an intent to broadcast what happened here
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Make it the current playlist
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Sent after currentPlaylist is replaced, so receivers read the expanded
                        // playlist.
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // Optionally save the playlist.
                    if (save) {
                        // Runs within the same intent, so the status moves from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING, and playlistFile now holds the saving
                        // loader.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever is current; with no current playlist or no filename, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing here!
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * Loads the playlist from the given file, unless it is older than maxAge (when maxAge is positive).
     * @param filename
     * @param maxAge
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
                    // Stored in the field before loading, so a cancel from the main thread can
                    // reach it.
                    playlistFile = new Playlist.PlaylistLoader();
                    if (playlistFile != null) {
                        try {
                            // Remember when loading started, to work out the file's age
                            long fileLoadStartTime = System.currentTimeMillis();
                            playlistFile.load(this, filename);
                            // A loader that was cancelled leaves status unchanged and yields null;
                            // one that failed without throwing sets ERROR_LOADING.
                            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                                // Age is measured from when loading began back to the loader's
                                // timestamp: with start 100000, timestamp 40000 and maxAge 50000,
                                // timelapsed is 60000, which is over the limit, so the result is
                                // STALE; a timestamp later than the start gives a negative value
                                // and is also STALE.
                                long timelapsed = fileLoadStartTime - playlistFile.timestamp;
                                if (maxAge > 0L && (timelapsed < 0 || timelapsed > maxAge)) {
                                    setStatus(PlaylistStatus.STALE);
                                } else {
                                    // A stale file leaves playlist null, and the caller reports
                                    // that as not loaded.
                                    playlist = playlistFile.getPlaylist(this);
                                    setStatus(PlaylistStatus.FRESH);
                                    // AudioService hears of the playlist here, before
                                    // onHandleIntent makes it current, and even if the caller then
                                    // reports the load as cancelled.
                                    AudioService.onPlaylistLoaded(playlist);
                                }
                            } else if (playlistFile.hasFailed()) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                        } catch (FileNotFoundException e) {
                            // FileNotFoundException extends IOException, so this catch must stay
                            // first for a missing file to give NOT_FOUND.
                            setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    }
        // Null for a stale, missing, failed or cancelled load.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Shared by save requests and by expand-then-save; bad input is reported through an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the expand path arrives here with the status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the field; while the status is SAVING, onDestroy leaves it
        // alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            // Synchronous write; SAVED is set only after it returns.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The saved broadcast carries only the filename.
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on this worker thread, so readers in other components see
        // the new status once it returns.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // An absent key gives UNKNOWN; otherwise the result is whatever setStatus last
                // wrote, even after the service has stopped.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // SAVING also covers the save step of an expand that ends in saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so any existing file is loaded.
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it before calling.
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        // The prefix of every action and broadcast constant, such as ACTION_LOAD; the extra names
        // lack the Audio39287 segment, so they do not share it.
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.";
    }

}
