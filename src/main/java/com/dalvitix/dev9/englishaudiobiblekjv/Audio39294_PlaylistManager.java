/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent dispatches LOAD, EXPAND
 * and SAVE intents, and CANCEL is acted on earlier, in onStartCommand on the main thread. Loading
 * and saving go through a PlaylistLoader held in the loader field. Expansion rebuilds the current
 * playlist with a PlaylistBuilder, filling it from four string-array resources. Results go into
 * the static currentPlaylist and are announced by local broadcasts. Every status change is written
 * to a volatile field and to SharedPreferences, so other components can poll it through getStatus.
 * EXPAND and SAVE both work on whatever playlist an earlier LOAD or setCurrentPlaylist stored.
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
 * Loads, expands and saves a playlist in the background.
 *
 * The current playlist is stored in a static var so that it will be accessible for external classes. Although it is
 * stored in a global static var, it should be treated like an instance var. In other words, don't modify it unless you are
 * calling it from within the same instance (i.e. from the same thread).
 */
public class Audio39294_PlaylistManager extends IntentService
{
    /**
     * The action and broadcast strings used in this class start with this prefix.
     */
    public static String getActionPrefix() { return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager."; }

    /**
     * Written by the worker thread after a successful load or expansion. Read by EXPAND and SAVE
     * and by outside callers through getCurrentPlaylist. It is not volatile.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Callers should not modify the returned object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaced on each load and each save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set once a CANCEL intent arrives. Nothing in this class clears it, so it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus. It starts as UNKNOWN until the first intent is
     * handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39294_PlaylistManager() {
        super("Audio39294_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcasts below use LocalBroadcastManager, so only receivers registered in this app
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (unless a save is in progress) and a running expansion.
     * Operates at the "best effort" level, meaning operations may or may not actually cancel.
     */
    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so its state is left untouched
        // while status is SAVING.
        if (!(status == PlaylistStatus.SAVING)) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
        // lets it reach a loader or builder that an earlier intent is still using in
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            String cancelAction = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.CANCEL";
            if (cancelAction.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy and its best-effort
                // cancellation.
                stopSelf();
            }
        }
        // Still passes the intent on, so IntentService queues it as usual; onHandleIntent then
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            final String loadAction = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.LOAD";
            final String expandAction = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.EXPAND";
            final String saveAction = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.SAVE";
            final String cancelAction = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.CANCEL";

            if (loadAction.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day. createLoadIntent always passes 0, and
                // loadPlaylist treats 0 as no age limit.
                long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING. For null, the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from the file
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Check for cancellation before proceeding
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // This overwrites whatever status loadPlaylist set, FRESH included. The loaded
                    // playlist is discarded and never becomes current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist is non-null only when loadPlaylist found the file readable and
                // young enough, with status FRESH.
                if (playlist != null) {
                    // Broadcast the loaded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        Audio39294_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
                    // set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (expandAction.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist to expand
                Playlist basePlaylist = Audio39294_PlaylistManager.getCurrentPlaylist();
                // Expansion needs a current playlist, usually from an earlier LOAD. Without one it
                // reports ERROR_EXPANDING with no ids attached.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so error broadcasts after the build still name the base playlist.
                String basePlaylistId = basePlaylist.id;

                // Each extra defaults to 0 when absent. All four ids are looked up as string
                // arrays below.
                int filesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off whatever the flag says. A null filename
                // passes this check, and savePlaylist then refuses it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Check for cancellation before proceeding
                if (cancelled) {
                    // A cancel that arrives before the build starts skips the resource lookups
                    // entirely.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    // Load the resources that will be used to expand the basePlaylist
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field so that onStartCommand and onDestroy
                        // can cancel it while addTracks or build runs.
                        this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the base playlist's category, author,
                            // description and image, along with its id and title.
                            expander.category = basePlaylist.category;
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.imageUrl = basePlaylist.imageUrl;

                            // Expand the playlist
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check for cancellation before proceeding
                if (expander != null && expander.isCancelled()) {
                    // A cancel during the build discards its result. The current playlist stays as
                    // the base playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the new playlist before it becomes current and
                    // before receivers hear of it.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the expanded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio39294_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread. Status then moves on from EXPANDED
                    // to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    // Reached when the resources were unavailable or the builder produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (saveAction.equals(action)) {
                // SAVE writes whatever currentPlaylist holds. A null playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if (cancelAction.equals(action)) {
                // Cancel is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist *if* it is younger than the amount specified by maxAgeMillisecs.
     *
     * Returns null if it does not exist, can not be read, is too old or the load was cancelled. On an error it
     * modifies the status variable to reflect it.
     *
     * @param maxAgeMillisecs: 0 or less means load regardless of age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader replaces any earlier one, so cancellation from the main thread targets this
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled but did not fail, status stays LOADING and null is
                // returned. onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked example with the one-day default of 86400000 ms: a file stamped two
                    // hours earlier has age 7200000 and is FRESH. A timestamp later than now gives
                    // a negative age and is STALE, unless maxAgeMillisecs is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0l || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation. It therefore hears of the playlist even when the load is
                        // later reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early. A null or empty argument, or an
     * IOException from save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved. Because status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader == null)
                    return;
                else
                    loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the saved playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit writes synchronously, so a component that calls getStatus right after a change sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component and after
     * the service has stopped. It returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return retVal;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * The helpers here compare the persisted status, so they reflect the last step any instance
     * recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.LOAD",
                null, context, Audio39294_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;

    }

    /**
     * The STATUS extra carries the current status name, so receivers can tell which step failed.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
