/*
 * Runs playlist work on a background queue: a load intent reads a playlist file and rejects it
 * when too old, an expand intent rebuilds the current playlist with tracks from four string-array
 * resources, and a save intent writes the current playlist to a file. Outcomes are reported twice,
 * as a status that setStatus keeps in a field and in shared preferences for the static getters,
 * and as a local broadcast whose action starts with ACTION_PREFIX. The static currentPlaylist
 * passes a result from one intent to the next. Cancel intents act in onStartCommand by flagging
 * the loader and builder.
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
 * IntentService runs each queued intent through onHandleIntent on one worker thread, one after
 * another, while onStartCommand runs on the main thread; the volatile fields below are written on
 * one thread and read on the other.
 */
public class Audio39292_PlaylistManager extends IntentService {

    ///////////////////////////////////////////////////////////////////////////
    // region Fields
    ///////////////////////////////////////////////////////////////////////////

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance: a successful load or expand leaves its
     * playlist here for a later expand or save, and other classes in the package read or replace
     * it through the accessors below.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save; onDestroy and the cancel path set its state to
     * CANCELLED, which the load path checks after load returns.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the latest expansion; calling cancel() on it is how the expand path learns it was
     * stopped, through isCancelled() after build.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so once set it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // endregion Fields //////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // region Service Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    public Audio39292_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio39292_PlaylistManager");
    }

    /**
     * Lets other classes seed or replace the playlist that a later expand or save intent acts on.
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
        // Created before any intent is handled, because every broadcast in this class goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING the loader is left alone; otherwise a pending or running load is
        // marked cancelled, which the load path reports as CANCELLED_LOADING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            // The builder is cancelled whatever the status, so an expansion in progress is
            // reported as CANCELLED_EXPANDING.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // endregion Service Lifecycle //////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // region Service Inputs-Outputs
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because queued intents wait behind the one being worked on;
            // flagging the shared loader and builder reaches the work already running on the
            // worker thread.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() leads to onDestroy, which repeats the cancel checks;
                // super.onStartCommand below still queues this intent, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion Service Inputs-Outputs //////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // region Service Internal
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before anything is read, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Zero or
                // less turns the age check off, which is what createLoadIntent asks for.
                final long maxAgeInMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name fails at once with ERROR_LOADING and no file access; when
                // it is null the error broadcast has no filename extra.
                if (filename == null || "".equals(filename)) { // missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation outranks the result: even if loadPlaylist returned a playlist,
                    // it is dropped and only CANCELLED_LOADING is reported.
                    if (cancelled || (
                        playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) { // error
                        Intent message = new Intent();
                        message.setAction(
                            "com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager" +
                            ".broadcast.PLAYLIST_NOT_LOADED");
                        message.addCategory("android.intent.category.DEFAULT");
                        message.putExtra(EXTRA_STATUS, status.name());
                        message.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(message);
                    } else {
                        if (playlist != null) {
                            Intent message = new Intent();
                            message.setAction(
                                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39292" +
                                ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                            message.addCategory("android.intent.category.DEFAULT");
                            // Stored only on success, so a failed load leaves the previous
                            // playlist in place for later expand or save intents.
                            currentPlaylist = playlist;
                            message.putExtra(EXTRA_FILENAME, filename);
                            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(message);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load, expand or setCurrentPlaylist left;
                // with nothing there it fails with ERROR_EXPANDING and an error broadcast carrying
                // neither filename nor id.
                Playlist partialPlaylist = currentPlaylist;

                // attempt to expand the partial playlist
                if (partialPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    final String playlistId = partialPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // read from these ids are passed together to addTracks.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfterExpanding can still be read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point skips building entirely; the error
                    // broadcast names the partial playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else {
                        if (partialPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the partial playlist's id and title and copies
                                // its description, category, author and image URL, so the result
                                // differs from the partial playlist only in its tracks.
                                playlistExpander = new Playlist.PlaylistBuilder(
                                    partialPlaylist.id, partialPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = partialPlaylist.description;
                                    playlistExpander.category = partialPlaylist.category;
                                    playlistExpander.author = partialPlaylist.author;
                                    playlistExpander.imageUrl = partialPlaylist.imageUrl;
                                    expandedPlaylist = playlistExpander
                                                    .addTracks(files, titles,
                                                        descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during build is reported as cancelled even if build
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist; currentPlaylist still holds the partial one
                        // at this point.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent message = new Intent();
                            message.setAction(
                                "com.dalvitix.dev9.englishaudiobiblekjv." +
                                "Audio39292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            message.addCategory("android.intent.category.DEFAULT");
                            // Replaced just before the broadcast, so receivers of
                            // PLAYLIST_EXPANDED that call getCurrentPlaylist get the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(message);
                        }
                        // Saving comes after the expanded broadcast, so status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with nothing loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise null, with
     * status set to the reason. If the loader is still running, status stays
     * LOADING; if it has failed without throwing, status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            long t = 0;
            try {
                // The clock is read before load, so the age is measured from when loading began.
                t = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age is now minus the loader's timestamp. With the one-day default, a
                    // timestamp 90,000,000 ms before now gives dt = 90,000,000 > 86,400,000, so
                    // STALE; a timestamp later than now gives dt < 0, also STALE.
                    long dt = t - playlistLoader.timestamp;
                    if (maxAgeInMillis > 0 && (dt < 0 || dt > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // playlist is fresh ...
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                // This catch comes before the one for its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioError) {
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Inputs are checked before any loader is created, so a null playlist or empty name never
        // reaches the file code.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so onDestroy can see it; because status is SAVING,
            // onDestroy leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent message = new Intent();
                    message.setAction(
                        "com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager" +
                        ".broadcast.PLAYLIST_SAVED");
                    message.addCategory("android.intent.category.DEFAULT");
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(message);
                } catch (IOException ioError) {
                    ioError.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // endregion Service Internal //////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // region Status Management
    ///////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError, which reads it, sends the new status.
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292" +
                ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(STATUS, status.name());
                // commit() writes synchronously on the worker thread, so getStatus callers see the
                // new value before any broadcast that follows.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Reads the stored status, so other components can check progress without binding to the
     * service; UNKNOWN when nothing was ever stored. The stored text must be a PlaylistStatus
     * name, as setStatus writes, because valueOf throws on any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292" +
                ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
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
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // endregion Status Management //////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // region Actions and Utilities
    ///////////////////////////////////////////////////////////////////////////

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept a
        // file of any age.
        Intent result = null;
        result = new Intent(ACTION_LOAD, null, context, Audio39292_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    private void broadcastError(String filename, String playlistId) {
        // Every failure goes out under this one action; the status extra tells receivers which
        // failure it was, and the filename and playlist id extras are added only when non-null.
        Intent message = new Intent();
        message.setAction(
            ACTION_PREFIX + "broadcast.ERROR");
        message.addCategory("android.intent.category.DEFAULT");
        message.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    // endregion Actions and Utilities //////////////////////////////////////////////////////

    // region Public Constants ////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        // Receivers can match every broadcast by this prefix, since all broadcast actions,
        // including those spelled out in full above, begin with it.
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX =
        "com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.";
    /**
     * Actions are private; createLoadIntent is the only method here that builds one.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a prefix without Audio39292, unlike the actions, so senders and receivers
     * must use these constants rather than build keys from the action prefix.
     */
    public static final String EXTRA_FILENAME =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";

    /**
     * Key for the status in the service's own preferences file, shared by setStatus and getStatus.
     */
    private static final String STATUS = "STATUS";

    // endregion Public Constants /////////////////////////////////////////////////////////////

}
