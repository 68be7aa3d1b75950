/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a cached playlist file and
 * accepts it only if its timestamp is within the requested age. An expand rebuilds the shared
 * current playlist from four string-array resources, and a save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static query methods. Expand and
 * save work on a static current playlist, so they depend on an earlier load or setCurrentPlaylist
 * call. Cancel intents are handled in onStartCommand on the main thread, before queueing, by
 * flagging the running loader or builder.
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

public class Audio39305_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared by every request: load and expand
     * replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save. It is volatile because onDestroy and cancel intents
     * reach it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by an expand request and kept afterwards, so a later load also sees whether that
     * expand was cancelled.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Holds the last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so any load or expand that runs
     * later in the same service instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returned by getActionPrefix; the action constants below start with this same text, written
     * out in full.
     */
    private static final String actionPrefix = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager";
    private static final String actionLoad = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.action.LOAD";
    private static final String actionExpand = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.action.EXPAND";
    private static final String actionSave = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.action.SAVE";
    private static final String actionCancel = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.action.CANCEL";
    public static final String EXTRA_STATUS =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PREFIX =
            "com.dalvitix.dev9.englishaudiobiblekjv.Audio39305.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Sent after a successful expand, although the action string ends in PLAYLIST_EXPANDED.
     */
    public static final String BROADCAST_PLAYLIST_COMPLETED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * Key under which setStatus stores the enum name in the PREFS_NAME preferences.
     */
    private static final String KEY_STATUS = "STATUS";

    public Audio39305_PlaylistManager()
    {
        super("Audio39305_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it relies on onCreate having run before
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a file write in progress is not marked
        // cancelled when the service is destroyed; a load is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())  {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // check for cancel intents right away
        if (intent != null && actionCancel.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so setting these flags here lets a running job see the cancellation at its
            // next check instead of waiting behind it in the queue.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent is still passed to super below and queued, where onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once without creating a loader;
                // broadcastError leaves a null filename out of the intent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancellation that arrives during the load
                    // overrides whatever loadPlaylist returned.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // On null, status is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        if (loadedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist see it.
                            setCurrentPlaylist(loadedPlaylist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set, so receivers can tell a stale
                            // file from a missing or broken one.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before the builder runs so the error broadcasts further down can name
                // the playlist.
                final String playlistId = playlistToExpand.id;
                // A missing extra yields resource id 0, which getStringArray cannot resolve and
                // answers with Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. With a null filename and the flag set
                // this is true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        // The builder takes the id and title; category, author, description and
                        // image URL are copied across before the four resource arrays are handed
                        // to addTracks.
                        playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander == null) {
                            expandedPlaylist = null;
                        } else {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;

                            expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancellation during the build wins over any playlist the build returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and it is stored next.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_COMPLETED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the expansion broadcast, so receivers hear of the
                        // expansion first; savePlaylist then replaces the EXPANDED status with
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
            } else if (actionCancel.equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the cache age
     * fits; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, while a
     * cancelled load leaves LOADING in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the cache age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    loadedPlaylist = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long cacheAge = now - playlistLoader.timestamp;
                    // A maximum age of zero or less turns the age check off. With the one-day
                    // default, a file stamped 2 hours ago gives 7200000 ms and is FRESH, one
                    // stamped 25 hours ago is STALE, and a timestamp in the future gives a
                    // negative age and is STALE.
                    if (maxAgeMillisecs <= 0 || (cacheAge >= 0 && cacheAge <= maxAgeMillisecs)) {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores this as the current
                        // playlist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Checks its arguments, then wraps the playlist in a new loader and writes it. Replacing
     * playlistLoader while status is SAVING is what makes onDestroy leave this write alone.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        final boolean nullArgs =
            playlistToSave == null ||
            filename == null ||
            "".equals(filename);
        if (nullArgs) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path calls this method directly while status is still
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The change is saved with commit, which writes synchronously, so another component calling
     * getStatus right after sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Reads the enum name stored by setStatus and returns UNKNOWN when no status has been written
     * yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                return PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return
                status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return
                status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Max age 0 disables the age check in loadPlaylist, so a cached file is accepted however old
     * it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(actionLoad, null, context, Audio39305_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio39305_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
