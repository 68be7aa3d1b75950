/*
 * Handles playlist jobs on the IntentService worker thread: it loads a playlist from a file,
 * expands the current playlist with tracks from four string-array resources, and saves a playlist
 * to a file. Results go out as local broadcasts. A loaded or expanded playlist is kept in a static
 * field that other classes read through getCurrentPlaylist. Each step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so the static helpers can check progress from
 * any Context. Cancel requests skip the serial intent queue: onStartCommand flags the active
 * loader or builder directly from the calling thread.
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

public class Audio39270_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service; it is replaced after a load or expand succeeds and
     * is the input to expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread; savePlaylist also reuses
     * playlistLoader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * broadcastError reads this value, and onDestroy reads it to avoid cancelling a loader that is
     * saving.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set to true and never cleared, so after a cancel every later load or expand in this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audio39270_PlaylistManager() {
        super("Audio39270_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, playlistLoader holds the saving loader, so it is left alone;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept any cancel requests for immediate cancellation
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting these from the main thread lets the worker see them through the volatile
                // fields; a cancel that arrives before a job starts is caught by the cancelled
                // checks in onHandleIntent.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still pending or running.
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
                // Status is written first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day; createLoadIntent passes 0, which
                // loadPlaylist treats as no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null when the file is missing, stale, unreadable or cancelled, and
                    // sets the status to show which.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and overrides the result, so a
                    // playlist that finished as the cancel arrived does not replace
                    // currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING from
                        // loadPlaylist.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before the broadcast, so receivers
                                // that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                Playlist expandedPlaylist = null;
                final String playlistId;
                final String filename;
                final boolean saveAfterExpanding;
                if (playlist != null) {
                    playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    if (cancelled) {
                        // A cancel that arrived before expansion ends the job here, before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field before use, so onStartCommand
                                // or onDestroy can cancel it while addTracks and build run.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistBuilder builder = playlistExpander;
                                    // Only id, title and these four properties come from the
                                    // current playlist; the tracks come from the resource arrays.
                                    builder.description = playlist.description;
                                    builder.imageUrl = playlist.imageUrl;
                                    builder.author = playlist.author;
                                    builder.category = playlist.category;
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel during addTracks or build is checked before the result is used, so a
                // cancelled expansion never replaces currentPlaylist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving happens after the EXPANDED broadcast, so status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // expandedPlaylist is still null here if getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // this is already caught and handled by onStartCommand
            }
        }
    }

    /**
     * Creates a new loader for each call and keeps it in playlistLoader so a cancel can reach it
     * during load. The result is accepted only if maxAgeMillis is zero or negative, or if the
     * loader's timestamp is no older than maxAgeMillis at the time loading began. Example: start
     * 10,000, timestamp 4,000 and limit 5,000 give an age of 6,000, which is STALE; with limit 0
     * the same load is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load returns null and leaves status at LOADING, which onHandleIntent
                // turns into CANCELLED_LOADING; only a failed load sets ERROR_LOADING here.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    // A timestamp later than startTime gives a negative age, which counts as stale
                    // unless the limit is turned off.
                    final long age = startTime - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename. Success sets SAVED and
     * broadcasts the filename. Invalid input and IOException both end at the final check, which
     * sends one error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedSuccessfully = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            savedSuccessfully = false;
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                savedSuccessfully = true;

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                savedSuccessfully = false;
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }

        // Status is set before broadcastError because the broadcast carries the status field's
        // name.
        if (!savedSuccessfully) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the status to the field and to private SharedPreferences under the key STATUS. commit
     * finishes the write before returning; every caller runs inside onHandleIntent on the worker
     * thread.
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
     * Reads the stored value rather than the instance field, so callers without a reference to the
     * service can see progress; it returns UNKNOWN when nothing is stored. valueOf needs a
     * constant name, which setStatus provides by storing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * The status is read once into a local, so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39270.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    public static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";

    /**
     * Max age 0 turns off the staleness check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio39270_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39270.PlaylistManager" + ".";
    }

    private static String getExtraPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.";
    }

    /**
     * Carries the current status name, so callers must set the status first; filename and playlist
     * id are added only when not null, which lets receivers tell which job failed.
     */
    private void broadcastError(String filename, String playlistId) {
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

        broadcastManager.sendBroadcast(broadcast);
    }
}
