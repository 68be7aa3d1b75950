/*
 * Runs playlist jobs in the background as an IntentService: it handles load, expand and save
 * intents one at a time on its worker thread and reports each outcome as a LocalBroadcastManager
 * broadcast. Loading reads a file through Playlist.PlaylistLoader, rejects it as STALE when it is
 * older than a maximum age, and on success makes it the static current playlist. Expanding
 * rebuilds that current playlist from four string-array resources with Playlist.PlaylistBuilder
 * and can then save it, and saving writes the current playlist to a file. Every status change goes
 * to a volatile field and to private SharedPreferences, so the static query methods can read it
 * from other components. Cancel intents are acted on in onStartCommand, on the main thread, by
 * setting flags and cancelling the loader or builder; the worker checks these once loading or
 * building returns.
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

public class Audio39259_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names start with PREFIX, which getActionPrefix hands out. Extra keys
     * use EXTRA_PREFIX instead, which lacks the Audio39259 segment, so extra names must be built
     * from EXTRA_PREFIX to match.
     */
    private static final String PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39259.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";

    /**
     * Preferences file that holds only the STATE_STATUS key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39259.PlaylistManager";

    // general
    private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // load
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * LOAD reads this with a default of one day when it is absent; zero or a negative value turns
     * off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // save
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // expand
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the four string arrays that EXPAND reads. A missing extra yields 0, which
     * names no resource, so callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // other
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String STATE_STATUS = "STATUS";

    /**
     * All instances share this static field. LOAD and EXPAND replace it on success, and EXPAND and
     * SAVE read it as their input, so a SAVE only writes what the last successful job or
     * setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value persisted by setStatus; onDestroy reads it on the main thread to decide
     * whether to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // to allow user to cancel
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    public Audio39259_PlaylistManager() {
        super("Audio39259_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
      public void onDestroy() {
        // A running save is left to finish, because savePlaylist keeps its loader in the same
        // field. Otherwise a pending or running load is marked cancelled by setting its state
        // directly, and a pending or running build is cancelled whatever the status.
        if (!PlaylistStatus.SAVING.equals(status)) {
            // unless status is SAVING, cancel load if possible
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Cancellation is handled here and not in onHandleIntent because the worker handles intents
     * one after another, so a queued cancel would only be seen after the job it should stop had
     * ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping leads to onDestroy. The cancel intent is still passed to super below,
                // which queues it, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day (86,400,000 ms) counts as
                // stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist;
                // A null or empty filename is rejected before any loader is created and reported
                // as ERROR_LOADING through BROADCAST_ERROR.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns and wins over any playlist it
                    // produced. A cancelled builder left from an earlier EXPAND also makes this
                    // load report CANCELLED_LOADING.
                    if (cancelled ||
                             ((loader != null) && loader.isCancelled()) ||
                             ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the current playlist. The broadcast
                            // carries the filename and id but not the playlist itself, which
                            // getCurrentPlaylist returns.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion works from one source playlist even if
                // setCurrentPlaylist is called meanwhile; its id is kept for the error broadcasts.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save, but a null one does not. With the flag
                    // set and no filename, saveAfterExpanding is true, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    if (cancelled) {
                        // reported below, together with a cancel that arrives while building
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building so that
                            // onStartCommand or onDestroy can cancel it mid-build. Only id and
                            // title go to the constructor; the other metadata is copied below.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = sourcePlaylist.description;
                                builder.category = sourcePlaylist.category;
                                builder.author = sourcePlaylist.author;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }


                    // A cancel wins even if build() still returned a playlist.
                    if (cancelled || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Status becomes EXPANDED before AudioService and the broadcast receive
                        // the new playlist, so status queries made in response already see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one, so a later SAVE
                            // writes the expanded tracks.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving happens inside the same intent, so status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, ERROR_EXPANDING is broadcast without a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename ends in ERROR_SAVING from
                // savePlaylist.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Returns a playlist only when the file was read and is fresh enough, with status FRESH.
     * Otherwise it returns null and leaves status STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * LOADING unchanged when the loader was cancelled. The new loader is stored in the field
     * before reading so that a cancel from the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status is left as it is; onHandleIntent then reports
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With maxAgeMillisecs = 86,400,000, a timestamp two days old gives age
                    // 172,800,000, which is larger, so the result is STALE. A timestamp in the
                    // future gives a negative age, also STALE. With maxAgeMillisecs = 0 neither
                    // check applies and the file is accepted.
                    long age = (now - loader.timestamp);
                    if ((maxAgeMillisecs > 0)
                            && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or empty
     * filename or an IOException all fall through to ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set here as well because the EXPAND path arrives with status EXPANDED, and onDestroy
            // relies on SAVING to leave the save loader alone.
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the name is persisted with commit, which writes synchronously,
     * so getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored, and otherwise the last stored name, which
     * persists after the service stops. Names are stored with name() and read back with valueOf,
     * so renaming a PlaylistStatus constant makes an already stored value unreadable, because
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATE_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status)
            || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status)
            || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * The maximum age of 0 turns off the staleness check, so any file that is read successfully
     * loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39259_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each error broadcast carries the current status name, which tells receivers what failed, for
     * example ERROR_LOADING versus CANCELLED_LOADING; filename and playlist id are added only when
     * they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
