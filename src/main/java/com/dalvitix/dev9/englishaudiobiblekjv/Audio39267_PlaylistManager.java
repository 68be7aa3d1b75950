/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast and is recorded as a PlaylistStatus in a private
 * shared preferences file, which other components read through the static getStatus helpers. A
 * LOAD reads a saved playlist and rejects it when it is too old. An EXPAND fills in the tracks of
 * the playlist held in sharedPlaylist from four string-array resources, optionally saving
 * afterwards, and a SAVE writes that shared playlist. CANCEL is handled on the main thread in
 * onStartCommand, marking the loader and builder so the worker's later checks report the work as
 * cancelled.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39267_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist read by EXPAND and SAVE. This class replaces it only after a
     * successful, uncancelled LOAD or a successful EXPAND, in both cases just before the broadcast
     * is sent.
     */
    private static Playlist sharedPlaylist;
    // Also used as the name of the shared preferences file holding the status
    private static final String INTENT_ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39267.PlaylistManager";
    /**
     * Request actions dispatched in onHandleIntent. CANCEL is acted on earlier, in onStartCommand,
     * and onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + ".action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
     * must use these constants rather than building names from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";

    /**
     * Added to every broadcast sent by this class, so a receiver's filter must include this
     * category.
     */
    private static final String INTENT_BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    private static final String INTENT_BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX;
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_LOADED = INTENT_BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED = INTENT_BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_SAVED = INTENT_BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_ERROR = INTENT_BROADCAST_ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Written only through setStatus. It is also read by broadcastNotLoaded and broadcastError to
     * fill EXTRA_STATUS, so setStatus must be called before those broadcasts. It is volatile
     * because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy, on
     * the main thread, mark it cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by the
     * same service instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio39267_PlaylistManager() {
        super(Audio39267_PlaylistManager.class.getSimpleName());
        // This in-memory value starts at UNKNOWN, while the preferences file keeps whatever status
        // was last written, possibly by an earlier instance.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while SAVING, so a save in progress on the worker is
        // left alone. The loader is cancelled by setting its state field, the builder through
        // cancel().
        if (status != PlaylistStatus.SAVING && playlistStore != null
            && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A CANCEL therefore takes effect at
        // once, even while the worker is still inside onHandleIntent for an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy. The onHandleIntent call already running continues
                // and finds the cancelled markers when it checks them.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * When this service is started we call the methods to load, expand or save the
     * playlist.
     *
     * @param intent the Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading and broadcasts an error with status
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the user hit Cancel right as the loading was finished, or if the loader knows it was interrupted, then don't broadcast
                    if (!cancelRequested
                        && (playlistStore == null || !playlistStore.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        // A NOT_LOADED broadcast carries the reason in its status: STALE,
                        // NOT_FOUND or ERROR_LOADING. ERROR_LOADING also covers a loader that
                        // reported failure without throwing.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // A playlist loaded here is not published to sharedPlaylist.
                        // AudioService.onPlaylistLoaded may already have received it inside
                        // loadPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist was last published, taking its id, title and
                // metadata from it.
                final Playlist uninitializedPlaylist = getCurrentPlaylist();

                String PlaylistId = null;
                Playlist playlist = null;
                if (uninitializedPlaylist != null) {
                    PlaylistId = uninitializedPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent. The four arrays are
                    // handed to addTracks as they are read.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the extra is true and the filename is not empty. A
                    // null filename passes this check, and savePlaylist then sets ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If the user hit Cancel, then don't expand
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uninitializedPlaylist.id);
                        return;
                    } else if (uninitializedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before any tracks are added. This
                            // lets a CANCEL arriving during addTracks or build call
                            // expander.cancel(), which the check below then detects.
                            expander = new Playlist.PlaylistBuilder(uninitializedPlaylist.id, uninitializedPlaylist.title);
                            if (expander != null) {
                                /* Tracks */
                                final String files[] = resources.getStringArray(filesResId);
                                /* Track Titles */
                                final String titles[] = resources.getStringArray(titlesResId);
                                /* Track Descriptions */
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                /* Track Types */
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = uninitializedPlaylist.description;
                                expander.category = uninitializedPlaylist.category;
                                expander.author = uninitializedPlaylist.author;
                                expander.imageUrl = uninitializedPlaylist.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expansion was cancelled while it was running
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and sharedPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the EXPANDED broadcast. A receiver reading getStatus
                        // may therefore see SAVING or SAVED instead of EXPANDED.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, PlaylistId);
                    }
                } else {
                    // There is nothing to expand until a LOAD or setCurrentPlaylist has published a
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist. If none has been published, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Not a handler-- this is like a utility method that gets used. That means
     * we're using the thread that called it-- probably not the UI thread.
     *
     * @param filename the file to load the playlist from
     * @param maxAgeMillisecs the maximum age of the saved playlist, or 0 for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the status ends as FRESH. Otherwise it returns null,
        // leaving the status as NOT_FOUND, STALE, ERROR_LOADING, or LOADING when cancelled.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancel the status is left as LOADING, on failure it becomes ERROR_LOADING,
                // and null is returned.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillisecs = currentTimeMillis - playlistStore.timestamp;
                    // With a maximum of 86,400,000 (one day) and a timestamp 90,000,000 ms before
                    // now, the age is greater than the maximum, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also STALE. A maximum of
                    // 0, as createLoadIntent sets, skips the check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and before sharedPlaylist is updated.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. The worker replaces playlistStore
     * with a loader wrapping the playlist, and onDestroy leaves that loader uncancelled because
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The status is set again here because EXPAND calls this method directly while the
            // status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(INTENT_BROADCAST_CATEGORY);
            // Published before sending, so a receiver calling getCurrentPlaylist sees the new playlist. A
            // cancelled LOAD never reaches this point and never publishes.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // LocalBroadcastManager delivers asynchronously on the main thread, so receivers run
            // after this worker code moves on.
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(INTENT_BROADCAST_CATEGORY);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(INTENT_BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(INTENT_BROADCAST_CATEGORY);
        // The status name is the reason the load failed, as set by loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call writes the preferences with commit, which is synchronous, so a getStatus call from
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(INTENT_ACTION_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The key must match the one read by getStatus.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the preferences file rather than any instance field, so it reports the last status
     * written by any instance, even after the service has stopped. It returns UNKNOWN when nothing
     * has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = wrapper.getSharedPreferences(INTENT_ACTION_PREFIX, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored string must be a PlaylistStatus name, as setStatus writes it. valueOf
            // throws IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the maximum age to 0, so a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39267_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Filename and playlist id extras are added only when non-null. The status extra tells
     * receivers which failure or cancellation occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory(INTENT_BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The prefix plus a dot starts every action and broadcast action string here, so receivers can
     * match these intents by prefix.
     */
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX + ".";
    }
}
