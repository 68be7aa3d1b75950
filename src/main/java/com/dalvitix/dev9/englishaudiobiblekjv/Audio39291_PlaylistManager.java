/*
 * Keeps one playlist in the static currentPlaylist and changes it through queued requests: a load
 * reads a file with Playlist.PlaylistLoader and rejects it when it is older than a maximum age; an
 * expand rebuilds the current playlist with tracks from four resource string arrays and can go on
 * to a save; a save writes the current playlist to a file. onStartCommand runs on the main thread
 * and can flag the loader or builder in use as cancelled, and the worker checks for that after
 * loading or building. Status changes pass through setStatus, which mirrors them in shared
 * preferences, and AudioService is told about each playlist that is loaded fresh or expanded.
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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. It
 * reports results as local broadcasts whose actions start with getActionPrefix(), and it persists the
 * last status so other components can read it through getStatus.
 */
public class Audio39291_PlaylistManager extends IntentService {

    // broadcasts
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "broadcast.ERROR";

    // extra names
    private static final String FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, the load handler uses one day; createLoadIntent sets 0, and any value of 0 or
     * less turns off the staleness check in loadPlaylistFile.
     */
    private static final String MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when FILENAME is the empty string; otherwise the expand handler saves the expanded
     * playlist under FILENAME right after broadcasting it.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // actions
    private static final String ACTION_LOAD_PLAYLIST = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand as soon as it arrives, not when the worker thread reaches it in
     * the queue.
     */
    private static final String ACTION_CANCEL_LOAD_OR_EXPAND = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.action.CANCEL";

    // persisted status
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; a new instance is made for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A new builder is made for each expansion that has a playlist; the main thread may cancel it,
     * and the worker checks isCancelled() after build() returns.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts; other components
     * read the persisted copy through getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request; nothing here resets it, so once set, every later load or expand on
     * this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared with other components through setCurrentPlaylist and getCurrentPlaylist; a successful
     * load or expansion replaces it, and expand and save take it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio39291_PlaylistManager() {
        // The name given to the superclass names the IntentService worker thread.
        super("Audio39291_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // cancels an unfinished load (unless saving) and an unfinished expansion
    @Override public void onDestroy() {
        // While saving, loader holds the PlaylistLoader that savePlaylist made for writing, so it
        // is not marked cancelled here.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request stops any running load or expansion and the service
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // The flag is set first, so the worker sees the cancel even if no loader or
                // builder exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf() without a start id stops the service regardless of other pending
                // start requests.
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, cancel requests included, where the
        // cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so a load, an expansion and a
     * save never run at once here; the cancel code in onStartCommand and onDestroy runs on the
     * main thread meanwhile.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // For a null name, the ERROR broadcast carries no FILENAME extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxAge);
                // Any cancellation signal turns the outcome into CANCELLED_LOADING, even when a
                // playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set only on this path, so a stale, missing or failed
                        // file leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is whatever loadPlaylistFile left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expansion or setCurrentPlaylist
                // stored; with none, it fails with ERROR_EXPANDING and an ERROR broadcast without
                // a playlist id.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids must be given: a missing one defaults to 0, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that arrived before this request started ends it here, before
                    // anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder copies the id and title, and the lines below copy
                            // description, category, author and image URL; the tracks come from
                            // the four arrays passed to addTracks.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder playlistBuilder = builder;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build() because a cancel from onStartCommand or onDestroy can
                    // arrive while the tracks are being added.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded copy;
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion before SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // save playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current, expanded or not; a null playlist or
                // filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh; otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left in place
     * when the loader was cancelled without failing, which the caller then reports as cancelled.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load(), so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAge = now - loader.timestamp;
                    // Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before now gives
                    // STALE; a timestamp in the future gives a negative age, also STALE; with
                    // maxAge 0, any age passes.
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so that a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and broadcasts SAVED; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING with an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field means a cancel request or onDestroy during a save sees this
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error path below, which is reached both for invalid
                // arguments and for a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // persist this status
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components supply the playlist that the next expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus call even after the service has
     * stopped; it is UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * maxAge 0 makes loadPlaylistFile accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio39291_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
     * optional; STATUS always holds the current status name.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every broadcast action is this prefix plus a constant, for example
     * "com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39291.PlaylistManager" + ".";
    }
}
