/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a saved playlist and checks
 * its age, EXPAND rebuilds the current playlist with tracks taken from string-array resources, and
 * SAVE writes the current playlist to a file. Results go out as local broadcasts, and the loaded
 * or expanded playlist is kept in a static field that other code reads through getCurrentPlaylist.
 * Every status change is also written to private shared preferences, so the static helpers can
 * report the state from any context. CANCEL is handled in onStartCommand on the main thread. It
 * flags the loader and builder that the worker checks, so it does not wait behind the running job.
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

public class Audio39254_PlaylistManager extends IntentService {

    /**
     * Shared across the process and replaced after each successful load or expand; EXPAND and SAVE
     * read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for the current load or save, so that CANCEL and onDestroy, which run on
     * the main thread, can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only during EXPAND; kept in a field so cancel() can reach it from the main thread while
     * addTracks is running.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL start command and not cleared afterwards; LOAD checks it after loading,
     * and EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also persists; error broadcasts carry its name,
     * and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    //PUBLIC--------------------------------------------------------------------------------------//
    public Audio39254_PlaylistManager() {
        super("Audio39254_PlaylistManager");
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio39254_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return Audio39254_PlaylistManager.currentPlaylist;
    }
    //OVERRIDES-----------------------------------------------------------------------------------//
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, because every result and error path sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // During a save, playlistFile holds the saving loader, so it is left alone and the save is
        // not cut off; only a pending or running load is cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        //We process this one though outside of onHandleIntent.
        if(startIntent != null) {
            // Checked here rather than in onHandleIntent because the worker handles one intent at
            // a time, and a CANCEL queued there would only run after the job it is meant to stop.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.CANCEL".equals(startIntent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on, so it is queued as well and later reaches the
        // empty CANCEL branch in onHandleIntent.
        return super.onStartCommand(startIntent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent startIntent) {
        if (startIntent == null) return;

        final String action = startIntent.getAction();
        if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = startIntent.
                    getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
            // Falls back to one day when the extra is missing; createLoadIntent always sends 0,
            // which turns the age check off.
            final long maxAgeMillisecs = startIntent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins even if a playlist was read; any of the three flags turns the
            // result into CANCELLED_LOADING.
            if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(loadedPlaylist != null) {
                broadcastPlaylistLoaded(loadedPlaylist, filename);
            }
            else {
                // A null result without cancellation means loadPlaylist already set STALE,
                // NOT_FOUND or ERROR_LOADING, and that status name goes out with this broadcast.
                final Intent onError = new Intent();
                onError.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                onError.addCategory(Intent.CATEGORY_DEFAULT);
                onError.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
                onError.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(onError);
            }
        }
        else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken into a local so that a later change to the static field cannot affect this
            // expand.
            final Playlist playlistToExpand = currentPlaylist;
            if(playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistIdBeforeExpanding = playlistToExpand.id;
            final int directoriesResIds =
                    startIntent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResIds = startIntent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResIds = startIntent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResIds = startIntent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = startIntent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename still honours the flag, but
            // savePlaylist then rejects it and reports ERROR_SAVING.
            final boolean shouldSave = ("".equals(filename)) ?
                    false : startIntent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else if(playlistToExpand != null) {
                final Resources resources = getResources();
                if(resources != null) {
                    // The builder starts from the old playlist's id and title. The other metadata
                    // is copied next, and the tracks come from four string arrays read from the
                    // given resource ids.
                    playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                    if(playlistBuilder != null) {
                        final String[] directories = resources.getStringArray(directoriesResIds);
                        final String[] titles = resources.getStringArray(titlesResIds);
                        final String[] descriptions = resources.getStringArray(descriptionsResIds);
                        final String[] trackTypes = resources.getStringArray(trackTypesResIds);

                        playlistBuilder.category = playlistToExpand.category;
                        playlistBuilder.description = playlistToExpand.description;
                        playlistBuilder.author = playlistToExpand.author;
                        playlistBuilder.imageUrl = playlistToExpand.imageUrl;
                        expandedPlaylist = playlistBuilder.addTracks(directories, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Checked before success, because a CANCEL or onDestroy that arrives during addTracks
            // marks the builder cancelled while build still returns.
            if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistIdBeforeExpanding);
            }
            else if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears about the new playlist before the broadcast, and
                // broadcastPlaylistExpanded then makes it the current playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if(shouldSave) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistIdBeforeExpanding);
            }
        }
        else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = startIntent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
            // Saves whatever the static playlist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.CANCEL".equals(action)) {
            //Processed in onStartCommand
        }
    }

   //PRIVATE--------------------------------------------------------------------------------------//
    private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE_MILLISECS) {
        Playlist playlist = null;
        // A fresh loader for each load, stored in the field so that cancellation from the main
        // thread reaches it.
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile == null) return null;
        try {
            // Read before the load, so the age is measured from when the request started rather
            // than from when reading finished.
            final long nowUTC = System.currentTimeMillis();
            playlistFile.load(this, FILENAME);
            // A failed load sets ERROR_LOADING here; a cancelled one returns null with the status
            // left at LOADING for the caller to replace.
            if(playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if(playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
            final long ageMillisecs = nowUTC - playlistFile.timestamp;
            // A max age of zero or less accepts any timestamp. Otherwise, with a one-day limit, a
            // file saved 10 hours ago is FRESH, while one saved 2 days ago, or with a future
            // timestamp (negative age), is STALE and yields null.
            if((MAX_AGE_MILLISECS <= 0) || (ageMillisecs >= 0 && ageMillisecs <= MAX_AGE_MILLISECS)) {
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch(FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    private void savePlaylist(Playlist playlist, final String FILENAME) {
        if(playlist == null || FILENAME == null || "".equals(FILENAME)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(FILENAME, null);
            return;
        }
        // Setting SAVING before replacing playlistFile is what makes onDestroy skip cancelling it.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if(playlistFile == null) return;
        try {
            playlistFile.save(this, FILENAME);
            setStatus(PlaylistStatus.SAVED);
            final Intent onPlaylistSaved = new Intent();
            onPlaylistSaved.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            onPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            onPlaylistSaved.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", FILENAME);
            broadcastManager.sendBroadcast(onPlaylistSaved);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(FILENAME, null);
        }
    }
    private void broadcastPlaylistLoaded(Playlist playlist, final String FILENAME) {
        if(playlist != null) {
            final Intent playlistLoaded = new Intent();
            playlistLoaded.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            playlistLoaded.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", FILENAME);
            playlistLoaded.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistLoaded);
        }
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            final Intent playlistExpanded = new Intent();
            playlistExpanded.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            playlistExpanded.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistExpanded);
        }
    }
    /**
     * STATUS is always present. FILENAME and PLAYLIST_ID are added only when known; for example,
     * expand errors carry only the id.
     */
    private void broadcastError(final String FILENAME, final String PLAYLIST_ID) {
        final Intent onError = new Intent();
        onError.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.ERROR");
        onError.addCategory(Intent.CATEGORY_DEFAULT);
        onError.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
        if(FILENAME != null) {
            onError.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", FILENAME);
        }
        if(PLAYLIST_ID != null) {
            onError.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", PLAYLIST_ID);
        }
        broadcastManager.sendBroadcast(onError);
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus called from another component right after a
        // change sees the new value.
        final SharedPreferences PREFS = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager", Context.MODE_PRIVATE);
        if (PREFS != null) {
            final SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
            if(PREFS_EDITOR != null) {
                PREFS_EDITOR.putString("STATUS", status.name());
                PREFS_EDITOR.commit();
            }
        }
    }

    //STATIC UTILITIES-----------------------------------------------------------------------------//
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when no status has ever been stored.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences PREFS = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager", Context.MODE_PRIVATE);
        if (PREFS != null && PREFS.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(PREFS.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }
    /**
     * True while a job that produces a new playlist is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus STATUS = getStatus(context);
        return PlaylistStatus.LOADING == STATUS || PlaylistStatus.EXPANDING == STATUS;
    }
    /**
     * True while the current playlist is being written or replaced.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus STATUS = getStatus(context);
        return PlaylistStatus.SAVING == STATUS || PlaylistStatus.EXPANDING == STATUS;
    }
    static Intent createLoadIntent(Context context, final String FILENAME) {
        final Intent loadIntent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.LOAD",
                null,
                context,
                Audio39254_PlaylistManager.class
        );
        loadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", FILENAME);
        // An age limit of 0 makes loadPlaylist accept the saved file however old it is.
        loadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
    public static String getActionPrefix() {
        // The common start of the action and broadcast names used above.
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.";
    }
}
