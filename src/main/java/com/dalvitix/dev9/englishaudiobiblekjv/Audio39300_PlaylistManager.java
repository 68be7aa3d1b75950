/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, reporting each outcome through local broadcasts. Progress is kept in a status that is
 * also written to SharedPreferences, so other components can query it through the static helpers
 * without binding. onStartCommand runs on the main thread and handles cancel at once by setting a
 * flag and cancelling the active loader or builder; the worker paths check those signals after
 * their work returns. The result lives in a static field: load and expand replace it, expand uses
 * it as its source, and save writes it to a file.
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

public class Audio39300_PlaylistManager
        extends IntentService
{
    /**
     * Every action and broadcast string below starts with this prefix.
     */
    public  static String               getActionPrefix()                   { return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager."; }
    /**
     * Actions handled by onHandleIntent; cancel is also acted on early in onStartCommand.
     */
    private static final String         ACTION_LOAD                         = getActionPrefix() + "action.LOAD";
    private static final String         ACTION_EXPAND                       = getActionPrefix() + "action.EXPAND";
    private static final String         ACTION_SAVE                         = getActionPrefix() + "action.SAVE";
    private static final String         ACTION_CANCEL                       = getActionPrefix() + "action.CANCEL";
    /**
     * Broadcast actions, each sent through localBroadcastManager with CATEGORY_DEFAULT added.
     */
    private static final String         BROADCAST_PLAYLIST_LOADED           = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String         BROADCAST_PLAYLIST_SAVED            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String         BROADCAST_PLAYLIST_NOT_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String         BROADCAST_PLAYLIST_EXPANDED         = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String         BROADCAST_ERROR                     = getActionPrefix() + "broadcast.ERROR";
    /**
     * The four resource-id extras name string-array resources read when expanding; a missing one
     * is read as 0.
     */
    public  static final String         EXTRA_TITLES_RES_ID                 = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String         EXTRA_DESCRIPTIONS_RES_ID           = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String         EXTRA_TRACK_TYPES_RES_ID            = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String         EXTRA_FILES_RES_ID                  = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public  static final String         EXTRA_SAVE_AFTER_EXPANDING          = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public  static final String         EXTRA_PLAYLIST_ID                   = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    public  static final String         EXTRA_FILENAME                      = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public  static final String         EXTRA_STATUS                        = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; zero or negative turns off the age check in loadPlaylist.
     */
    public  static final String         EXTRA_MAX_AGE_MILLISECS             = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The status name is stored under PREF_STATUS in this preferences file so getStatus can read
     * it from any ContextWrapper.
     */
    public  static final String         PREF_FILE_NAME                      = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39300.PlaylistManager";
    public  static final String         PREF_STATUS                         = "STATUS";


    /**
     * Held statically so it outlives this service instance; load and expand replace it, while
     * expand and save read it.
     */
    private static        Playlist      currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus     status                              = PlaylistStatus.UNKNOWN;
    private volatile boolean            cancelled;
    private volatile Playlist.PlaylistLoader  loader;
    /**
     * Set in onCreate; every broadcast in this class goes through it, so it must exist before any
     * intent is handled.
     */
    private LocalBroadcastManager       localBroadcastManager;
    private volatile Playlist.PlaylistBuilder builder;


    public Audio39300_PlaylistManager()
    {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("Audio39300_PlaylistManager");
    }

    // Set the current playlist manually
    static void setCurrentPlaylist(Playlist p)  { currentPlaylist = p; }
    // Get the current playlist manually
    static Playlist getCurrentPlaylist()        { return currentPlaylist; }


    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel the loader's work unless the playlist is being saved
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning()))
        {
            // savePlaylist reuses the loader field for writing, so skipping the SAVING case leaves
            // a save in progress untouched.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, the builder is cancelled whatever the status is.
        if (builder != null &&
            (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is still running on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The load and expand paths check this flag after their work returns.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so a bad request still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once; for an empty name the error broadcast
                // carries the empty string, and for null it carries no filename.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
                // Any of the three cancellation signals turns the result into CANCELLED_LOADING,
                // even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On success loadPlaylist has already set FRESH; the new playlist becomes current
                // before the broadcast is sent.
                if (p != null)
                {
                    if (p != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The status sent here explains the miss: STALE, NOT_FOUND or ERROR_LOADING
                    // from loadPlaylist, or FRESH if getPlaylist returned null.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so a concurrent setCurrentPlaylist cannot
                // swap the source midway.
                Playlist src = currentPlaylist;
                if (src == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can still name the source playlist.
                String srcPlaylistId = src.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist p = null;

                // A cancel that arrived before building starts skips the resource reads entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                }
                else if (src != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // addTracks or build is running.
                        builder = new Playlist.PlaylistBuilder(src.id, src.title);
                        if (builder != null)
                        {
                            // Each array is looked up by the resource id taken from the intent
                            // extras.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The id and title went into the constructor; the remaining metadata
                            // is copied from the source playlist.
                            builder.description = src.description;
                            builder.author = src.author;
                            builder.category = src.category;
                            builder.imageUrl = src.imageUrl;
                            p = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build wins even if build returned a playlist.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                }

                if (p != null)
                {
                    // EXPANDED is set before AudioService is told and the broadcast goes out, so
                    // receivers reading the stored status see the finished state.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(p);

                    if (p != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs afterwards on the same worker thread, moving the status to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(p, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; if currentPlaylist is null at this point,
                // the result is ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is young
     * enough; every other outcome returns null and records why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist p = null;

        // Assigning the field exposes this loader to onStartCommand and onDestroy for
        // cancellation.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long tNow = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, a timestamp 1000 ms before tNow with the one-day default of
                    // 86,400,000 ms is FRESH, while a timestamp later than tNow gives a negative
                    // age and counts as STALE.
                    long age = tNow - loader.timestamp;
                    // A limit of zero or less accepts any age; createLoadIntent relies on this by
                    // passing 0.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
                    {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This handler must come before the IOException one because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // A cancelled load that did not fail leaves the status at LOADING and returns null.
        return p;
    }

    /**
     * Writes p to filename and broadcasts the result, either PLAYLIST_SAVED or an error carrying
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if (p != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field; onDestroy's SAVING check keeps it from being
            // cancelled.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips the error reporting below, which is reached only on bad
                // arguments or an IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name, so callers in other components see each
     * step.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;

        // commit writes synchronously, so the new status is readable through getStatus as soon as
        // this returns.
        SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString(PREF_STATUS, s.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored values always come from name(), so
     * valueOf maps them back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * The three helpers below each read the persisted status once and compare it.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.LOADING ||
               s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.SAVING ||
               s == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request with a max age of 0, so any saved playlist counts as fresh regardless
     * of its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio39300_PlaylistManager.class);
        intent.putExtra(Audio39300_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio39300_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
