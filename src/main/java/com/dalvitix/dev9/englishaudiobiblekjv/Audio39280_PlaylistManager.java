/*
 * Runs playlist work on the IntentService worker thread. A load action reads a saved playlist
 * through a PlaylistLoader and checks its age. An expand action rebuilds the shared current
 * playlist from four string-array resources with a PlaylistBuilder, and a save action writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so static helpers such as getStatus can read progress from other components.
 * Results go out as local broadcasts carrying the filename, playlist id or status name, and a
 * cancel action is handled in onStartCommand before queued intents reach the worker.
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
 * A service that loads, expands and saves playlists.
 * <p/>
 * Other classes and services can send actions to this service;
 * the results are sent back to them as local broadcasts.
 */
public class Audio39280_PlaylistManager extends IntentService {

    // Action names (ServiceRequest)
    private static final String ACTION_LOAD = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.action.EXPAND";
    /**
     * The cancel action is acted on as soon as it is delivered in onStartCommand, rather than
     * waiting in the worker queue behind the work it is meant to stop.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.action.CANCEL";

    // Selective Broadcasts (ServiceResponse)
    static final String BROADCAST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.ERROR";
    /**
     * These are package-visible so receivers can register filters for them, and every one of them
     * is sent with CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Intent extras
    private static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    /**
     * This is the only extra key visible outside the class, so receivers can read the playlist id
     * from loaded, expanded and error broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    /**
     * The expand action reads the four string arrays named by these resource ids and hands them
     * together to PlaylistBuilder.addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag is honoured only when the expand intent's filename is not empty; the expanded
     * playlist is then written to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The maximum age in milliseconds of a saved playlist for the load action.
     * <p/>
     * If the saved playlist is older (or its time lies in the future), it is not loaded and the status becomes STALE.
     * If the value is zero or less, the age is ignored.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Keys for Shared Preferences
    private static final String PREFERENCE_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager";
    /**
     * setStatus stores the enum name under this key, and getStatus parses it back with valueOf.
     */
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * This playlist is shared by every instance in the process; a successful load or expand
     * replaces it, and the save action writes it out.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent changes them on the worker thread, which is why they are volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * This holds either the loader of the last load or the one wrapping a playlist being saved,
     * which is why onDestroy leaves it alone while saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This is set only by a cancel action and never reset for this service instance, so later load
     * and expand intents in the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio39280_PlaylistManager() {
        super("Audio39280_PlaylistManager");
        // The name is given to the worker thread, and the status stays UNKNOWN until the first
        // action sets it.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is marked cancelled only when no save is running, because during a save the
        // loader field holds the saving loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy. The intent is still passed to super, which queues it, and
        // onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf without a start id stops the service even with intents still queued, and
            // IntentService drops those queued intents when it is destroyed.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day. createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading, sets ERROR_LOADING and sends an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // if either this or the expander was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // This is checked after loading because a cancel arrives from the main
                        // thread while the load runs. A cancelled load is reported through the
                        // error broadcast, not the not-loaded one.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // then, broadcast the result
                if (playlist != null) {
                    if (playlist != null) {
                        Intent result = new Intent(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new list.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    // report that no playlist was loaded, along with the status
                    Intent result = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is STALE, NOT_FOUND or ERROR_LOADING here.
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalList = currentPlaylist; // use local var
                if (originalList != null) {
                    // get extras
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand the playlist
                    if (!cancelled) {
                        playlist = null;
                        if (originalList != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder keeps the original's id, title, description, author,
                                // category and image, while its tracks come only from the resource
                                // arrays. It is stored in the field first so a cancel can reach it
                                // during the build.
                                expander = new Playlist.PlaylistBuilder(originalList.id, originalList.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = originalList.description;
                                    expander.author = originalList.author;
                                    expander.category = originalList.category;
                                    expander.imageUrl = originalList.imageUrl;
                                    // A cancel from the main thread can reach the builder during
                                    // addTracks or build, so this is checked right afterwards.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // An earlier cancel action skips the build entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalList.id);
                        return;
                    }

                    // if the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancel that arrived during building takes precedence over a built
                        // playlist, so no expanded broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalList.id);
                        return;
                    }

                    // then, broadcast the result
                    if (playlist != null) {
                        // AudioService is notified with the expanded list before currentPlaylist
                        // switches to it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent result = null;
                            result = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // Saving runs after the expanded broadcast, so receivers learn of the new
                        // list before the saved or error broadcast from savePlaylist.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        // This branch is reached when no playlist was built, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalList.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds when the intent is handled, which may
                // be the result of an earlier expand.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is already handled by onStartCommand
            }
        }
    }

    /**
     * Loads through a new PlaylistLoader kept in the field so it can be cancelled. It returns the
     * playlist only when it is fresh; every other outcome returns null and leaves the reason in
     * status. For example, with a one-day limit of 86400000 ms and a file stamped 90000000 ms
     * before now, the age exceeds the limit and the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the duration of a slow load is not added to
                // the playlist's age.
                long currentMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliseconds = currentMilliseconds - loader.timestamp;
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    // With a limit of 0 or less, any timestamp is accepted.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // ============================================================================================================================================================

    /**
     * Attempts to save the given playlist to the given file.
     * <p/>
     * On success a "playlist saved" broadcast is sent, otherwise an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException during writing all fall
        // through to the error path after this block.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value. Broadcasts read the field copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status stored by any instance, so the value outlives the service itself. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        // The status is read once so both comparisons test the same value.
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //============================================================================================================================================================

    static Intent createLoadIntent(Context packageContext, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio39280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loads started through this helper accept a saved playlist of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //============================================================================================================================================================

    private void broadcastError(String filename, String playlistId){
        // The status name comes from the field, so callers set the status first. The filename and
        // id are added only when non-null, so receivers can tell which of them is known.
        Intent result = new Intent();
        result.setAction(Audio39280_PlaylistManager.BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(result);
    }

    //============================================================================================================================================================

    public static String getActionPrefix(){
        // This is the shared prefix of the action and broadcast names; the extra keys use a
        // different prefix.
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39280.PlaylistManager.";
    }

}
