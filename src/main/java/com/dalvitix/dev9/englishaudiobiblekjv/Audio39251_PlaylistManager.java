/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND rebuilds the current playlist's tracks from string-array resources, and SAVE
 * writes the current playlist to the file store. CANCEL is caught in onStartCommand on the main
 * thread, so it can flag cancellation and stop the loader or builder held in volatile fields while
 * the worker is still busy. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, where the static helpers read it from other components. Outcomes go out as
 * local broadcasts, and successful loads and expansions replace the static currentPlaylist that
 * SAVE and the next EXPAND start from.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39251_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist shared with other classes through the static accessors. LOAD and
     * EXPAND replace it just before broadcasting success, and SAVE and EXPAND read it as their
     * input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns the builder and loader, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Set only by a CANCEL intent; no code here resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The same string names the SharedPreferences file used by setStatus and getStatus, and begins
     * every INTENTACTION constant.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio39251_PlaylistManager() {
        super(Audio39251_PlaylistManager.class.getSimpleName());
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // It needs the service context, so it is fetched in onCreate; every broadcast below goes
        // through it and stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is under way, so teardown does
        // not interrupt writing the file; the builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request instead of waiting behind it.
        if (intent != null && INTENTACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // try to stop the loader and/or builder
            if (fileStore != null)
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();

            stopSelf();
        }

        // The CANCEL intent still goes to the queue; onHandleIntent has no branch for that action,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (INTENTACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sends 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty name fails at once; broadcastError then omits the filename
                // extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist previousPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals wins over the load result, even when a
                    // playlist was read.
                    if (cancelled || fileStore != null && fileStore.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result keeps whatever status loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and the NOT_LOADED broadcast carries that
                        // name so receivers can tell the cases apart.
                        if (previousPlaylist != null) {
                            // broadcast "playlist loaded"
                            final Playlist playlist = previousPlaylist;
                            if (playlist != null) {
                                final Intent i = new Intent();
                                i.setAction(INTENTACTION_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist; status stays FRESH
                                // from loadPlaylist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // broadcast "playlist not loaded"
                            final Intent i = new Intent();
                            i.setAction(INTENTACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (INTENTACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND works from the playlist that a previous LOAD or EXPAND left here; with
                // none, it reports ERROR_EXPANDING without an id.
                final Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist != null) {
                    final String playlistId = previousPlaylist.id;

                    // Each id must name a string-array resource; 0, the default when an extra is
                    // absent, names none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;
                    // Checked before building, so a CANCEL received during an earlier request
                    // stops the expansion without touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else if (previousPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field so that a CANCEL arriving in onStartCommand can
                            // call cancel on it while addTracks and build run.
                            builder = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.title);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Id, title, category, author, image and description carry over
                                // from the old playlist; only the tracks come from the resource
                                // arrays.
                                builder.category = previousPlaylist.category;
                                builder.author = previousPlaylist.author;
                                builder.imageUrl = previousPlaylist.imageUrl;
                                builder.description = previousPlaylist.description;
                                
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled build is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist;
                        // currentPlaylist switches just below.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {
                            // broadcast "playlist expanded"
                            final Intent i = new Intent();
                            i.setAction(INTENTACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers reading getCurrentPlaylist get
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        
                        // save if requested
                        if (saveAfterExpand)
                            savePlaylist(playlist, filename);
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENTACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever currentPlaylist holds; a null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
    /**
     * Returns the stored playlist only when it was read, not cancelled, not failed and fresh
     * enough. Every other case returns null after setting a status, except cancellation, which
     * leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        
        // Held in the field so CANCEL and onDestroy can set its state to CANCELLED during the
        // load.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before reading, so the age is measured against the time the load started.
                final long now = System.currentTimeMillis();
                
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    final long age = now - fileStore.timestamp;
                    // A max age of 0 or less skips the test; otherwise a timestamp in the future,
                    // or one older than the limit, is stale. With the one-day default of
                    // 86,400,000 ms, a file saved 25 hours earlier has age 90,000,000 and is
                    // STALE, and one stamped 5,000 ms ahead of the clock has age -5,000 and is
                    // STALE too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent publishes it
                        // as currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING; otherwise it writes
     * through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces any previous loader in the field; while status is SAVING, onDestroy leaves
            // this one running.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast save success
                    final Intent i = new Intent();
                    i.setAction(INTENTACTION_BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Status lives both in the volatile field and in SharedPreferences. commit writes
     * synchronously, so getStatus in another component sees the value as soon as this returns. The
     * enum name is stored, so renaming a constant makes valueOf in getStatus throw for values
     * saved under the old name.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        
        final SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the persisted status and gives UNKNOWN when none has been saved; it needs only a
     * context, not the running service.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sharedPrefs = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            rc = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return rc;
    }
    
    /**
     * These helpers query the persisted status, so they reflect the service's latest step even
     * when called from another component.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent addressed to this service for startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(INTENTACTION_LOAD, null, context, Audio39251_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // load immediately, regardless of age!
        
        return intent;
    }
    
    /**
     * Carries the status name; filename and playlist id are added only when non-null, so receivers
     * must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(INTENTACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so receivers must register with it
     * to get them.
     */
    public static final String
            INTENTACTION_LOAD = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.action.LOAD", // load saved playlist from file store
            INTENTACTION_EXPAND = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.action.EXPAND", // expand current playlist from resource arrays
            INTENTACTION_SAVE = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.action.SAVE", // save currently loaded playlist to file store
            INTENTACTION_CANCEL = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.action.CANCEL", // stop loader and/or builder
            
            INTENTACTION_BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_LOADED", // sent as a result of successful INTENTACTION_LOAD
            INTENTACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", // sent as a result of failed INTENTACTION_LOAD
            INTENTACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_EXPANDED", // sent as a result of successful INTENTACTION_EXPAND
            INTENTACTION_BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.PLAYLIST_SAVED", // sent as a result of successful save
            INTENTACTION_BROADCAST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39251.PlaylistManager.broadcast.ERROR", // sent as a result of any errors relating to load, save, expand, or cancellation
            
            EXTRA_FILENAME                  = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID               = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID              = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID             = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID       = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID        = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING      = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS                    = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS         = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Key of the status entry in the preferences file named by getActionPrefix.
     */
    private static final String PREF_STATUS = "STATUS";
}
