/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a full track list from string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts. The loaded or expanded playlist
 * is kept in a static slot that later EXPAND and SAVE jobs read. Each step records a status in a
 * field and in shared preferences, so other components can poll it through getStatus and its
 * helpers. A CANCEL intent is handled as soon as it arrives, outside the queue, by flagging and
 * cancelling the loader or builder in use.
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

public class Audio39260_PlaylistManager extends IntentService {

    /**
     * Loader used by the current load or save, replaced for each job; it is volatile because
     * cancel handling and onDestroy touch it from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder of the current expansion, which onStartCommand or onDestroy can cancel while it
     * runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never reset in this instance, so any later LOAD or EXPAND handled
     * by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Last status set by setStatus; onDestroy reads it to spare a save from cancellation, and
     * error broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance and caller and not tied to the service lifecycle: LOAD and EXPAND
     * store their result here, and EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;

    public Audio39260_PlaylistManager() {
        super("Audio39260_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio39260_PlaylistManager.sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio39260_PlaylistManager.sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts are sent from onHandleIntent, which runs only after
        // onCreate.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save still in progress also uses store, so its loader is not marked cancelled while
        // the status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, while onHandleIntent may be busy on
        // the worker thread, so CANCEL reaches a running job instead of waiting behind it.
        if ((intent != null) && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //Load
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day (86,400,000 ms); a limit of zero or less
                // turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((filename != null) && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING if any cancel flag is set.
                    if (this.cancelled || ((this.store != null) && this.store.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcast = new Intent().setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch it with
                            // getCurrentPlaylist.
                            Audio39260_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent().setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            //Expand
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio39260_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // Each resource id must name a string array; the default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                    // Only an empty filename forces no save; a null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    Playlist expandedPlaylist = null;
                    // A CANCEL already seen means nothing is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                final Playlist metaPlaylist = loadedPlaylist;
                                // The builder goes into the field so CANCEL or onDestroy can stop
                                // it while addTracks and build run; its id and title come from the
                                // loaded playlist.
                                this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                                final Playlist.PlaylistBuilder expander = this.expander;
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descResId);
                                    final String[] types = res.getStringArray(trackTypesResId);
                                    // Header fields carry over from the loaded playlist, and only
                                    // the tracks come from the resource arrays.
                                    expander.author = metaPlaylist.author;
                                    expander.category = metaPlaylist.category;
                                    expander.description = metaPlaylist.description;
                                    expander.imageUrl = metaPlaylist.imageUrl;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Checked after building, so a cancel during the build is reported even if
                    // build returned a playlist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it is after expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent().setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT);
                            Audio39260_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs in this same job, after the broadcast, and moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //Save
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is in the shared slot; if that is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Audio39260_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the stored playlist only when it loaded, was not cancelled and is young enough.
     * Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or
     * LOADING unchanged if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        this.store = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader store = this.store;
        if (store != null) {
            try {
                // now is taken before load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long staleness = now - this.store.timestamp;
                    // Example: with a one-day limit, a timestamp 25 hours old gives a staleness of
                    // 90,000,000 ms, which is over 86,400,000, so the result is STALE. A timestamp
                    // in the future gives a negative staleness and is also STALE.
                    if ((maxAgeMillisecs > 0) && ((staleness < 0) || (staleness > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of a fresh playlist before the PLAYLIST_LOADED
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes through a new loader built around the playlist and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store lets CANCEL reach this loader, though onDestroy leaves it alone
            // while the status is SAVING.
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent().setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.PLAYLIST_SAVED").addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
                // Returns here so the error path below runs only on failure.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus called in another component of this process sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so callers need no reference to the service. With nothing stored
     * it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so a load from this intent is never STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.action.LOAD", null, context, Audio39260_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Action and broadcast names start with this prefix; the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager" + ".";
    }

    /**
     * Carries the status name just set, plus the filename or playlist id when given; receivers
     * tell failures apart by STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent().setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39260.PlaylistManager.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
