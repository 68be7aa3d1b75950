/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and as a status that is also persisted to
 * SharedPreferences. A load reads a file through PlaylistLoader, rejects it as stale past a max
 * age, and stores it in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and may save it; a save writes currentPlaylist,
 * so both need an earlier load or setCurrentPlaylist. Cancel requests act on the main thread
 * through volatile fields the worker checks.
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

public class Audio39308_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent only through the LocalBroadcastManager, so only receivers in this
     * process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both in request intents and in result broadcasts.
     */
    private static final String EXTRA_FILENAME
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    /**
     * Ids of string-array resources for an expand; a missing extra reads as 0, which is not a
     * valid resource id, so getStringArray throws for it and callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the persisted status, so other components can read it through
     * getStatus without binding to the service.
     */
    private static final String MY_PREFS_NAME
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Default max age when a load intent lacks the extra: 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    // a max age of 0 means a saved playlist never goes stale
    private static final long NO_MAX_AGE = 0L;

    /**
     * Static, so it outlives any one service instance; it is written on the worker thread and read
     * through getCurrentPlaylist by other classes.
     */
    private static Playlist currentPlaylist;

    //service
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing here resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //loader
    private volatile Playlist.PlaylistLoader loader;

    //expander
    private volatile Playlist.PlaylistBuilder expander;


    // A constructor is required, and must call the super IntentService(String)
    // constructor with a name for the worker thread.
    public Audio39308_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio39308_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //if service is being destroyed, stop loading/expanding playlist
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, which makes a running build end as
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running load or expand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The value passed to Context.startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes NO_MAX_AGE; only intents built without that extra get
                // the one-day default.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                Playlist result = null;
                // A null or empty filename skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    result = loadPlaylist(playlistFilename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Cancellation is checked after the synchronous load returns, so a loaded result
                // is discarded if any cancel flag was raised meanwhile.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = result;
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        i.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null result leaves the status from loadPlaylist (STALE, NOT_FOUND or
                    // ERROR_LOADING, or FRESH if getPlaylist returned null), which is sent so
                    // receivers can tell these cases apart.
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFilename);

                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current; with none, it ends as
                // ERROR_EXPANDING without an id.
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;

                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistDescrsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int fileDescrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename is not empty and the flag is set;
                    // a null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean savePlaylist = "".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist result = null;

                    // Checked before building, so a cancel that arrived during an earlier request
                    // stops this one early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if(basePlaylist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The builder takes only id and title, so the other metadata is copied
                            // next to carry it into the expanded playlist.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] allAudioFiles = res.getStringArray(playlistFilesResId);
                                String[] allFileDescrs = res.getStringArray(playlistDescrsResId);
                                String[] allItemDescrs = res.getStringArray(fileDescrsResId);
                                String[] allTrackTypes = res.getStringArray(trackTypesResId);

                                expander.description=basePlaylist.description;
                                expander.author=basePlaylist.author;
                                expander.category=basePlaylist.category;
                                expander.imageUrl=basePlaylist.imageUrl;

                                // The four arrays are handed to addTracks together, and build
                                // produces the expanded playlist.
                                result = expander.addTracks(allAudioFiles, allFileDescrs, allItemDescrs, allTrackTypes).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during addTracks discards the
                    // result even though build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // swapped for it.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an ERROR_SAVING error.
                        if (savePlaylist) {
                            savePlaylist(result, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports its own outcome; a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads synchronously and returns a playlist only when the file was read and is fresh; in
     * every other case it returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // The time is taken before loading, so a slow read does not add to the file's age.
            long currTime = System.currentTimeMillis();

            loader.load(this, playlistFilename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long fileAge = currTime - loader.timestamp;
                // With maxAge 86400000 and a timestamp 30 hours old, fileAge is 108000000 >
                // maxAge, so the file is STALE; a negative age (timestamp ahead of the clock) also
                // counts as stale, and maxAge 0 skips the check.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Every call ends with either a SAVED broadcast or an ERROR_SAVING error broadcast; a null
     * playlist or null or empty filename goes straight to the error.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, playlistFilename);

                broadcastManager.sendBroadcast(i);
                // Returning here skips the error reporting below, which runs only for rejected
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value;
     * blocking is acceptable because every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString(SHARED_PREF_KEY_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored names come only from setStatus, so
     * valueOf matches them unless the enum's constants change.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(SHARED_PREF_KEY_STATUS)) {
                String statusName = prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    /**
     * These checks read the persisted status, which is the last one written and outlives the
     * service instance that wrote it.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Helper method for simplifying creation of playlist loader intent.
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent;

        // An explicit component intent, so only this service receives it.
        intent = new Intent(ACTION_LOAD, null, context, Audio39308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // With NO_MAX_AGE, loads started through this helper never report STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);

        return intent;
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the current status; the filename and id are added only when known, so receivers
        // must accept either missing.
        i.putExtra(EXTRA_STATUS, status.name());
        if(playlistFilename != null) {
            i.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Every action and broadcast name above begins with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX
            = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.";
}
