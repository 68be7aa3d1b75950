/*
 * Runs playlist work on a single worker thread: loading a playlist from a file, expanding the
 * current playlist with tracks from string-array resources, or saving it to a file, one queued
 * intent at a time. Results go out as local broadcasts, and the loaded or expanded playlist is
 * kept in a static field that the rest of the app reads. Each step records a status in a volatile
 * field and also in SharedPreferences, so other components can query it through the static
 * helpers. CANCEL is handled on the main thread in onStartCommand, so it can flag a running loader
 * or builder before the worker finishes, and then it stops the service.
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

public class Audio39252_PlaylistManager extends IntentService
{
    /**
     * Holds the last status passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to tell receivers the cause, and onDestroy reads it to decide whether to
     * leave the loader running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used by loadPlaylist for reading and by savePlaylist for writing, and each replaces it. It
     * is volatile because cancel() and onDestroy touch it from the main thread while the worker
     * uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by cancel() and never reset on this instance. It is checked after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. It is replaced on a successful load or
     * expand, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio39252_PlaylistManager()
    {
        // The name given to the IntentService worker thread.
        super("Audio39252_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so the write can finish. Otherwise a running or
        // pending load is marked cancelled. A running builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, while onHandleIntent works through queued
        // intents in order. Catching CANCEL here lets it reach the current job at once. The intent
        // still goes to super, so it is also queued and later reaches the empty CANCEL branch.
        if (intent != null && ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is one day. createLoadIntent sets 0, which turns
                // the stale check off in loadPlaylist.
                final long maxStaleAgeInMs = intent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename it got.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxStaleAgeInMs);
                    // Any of the three cancel flags wins over the result, so a playlist that did
                    // load is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra
                    // tells receivers which.
                    if (playlist == null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.EXPAND".equals(action))
            {
                // Takes the current playlist as the header (id, title, description, author,
                // category, image) and fills its tracks from four string-array resources whose ids
                // come from the extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist emptyPlaylist = currentPlaylist;
                if (emptyPlaylist != null)
                {
                    final String emptyPlaylistId = emptyPlaylist.id;
                    // Each resource id defaults to 0, so callers must supply all four ids for
                    // getStringArray to find a resource.
                    final int filesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                    // A save runs only when the flag is set and the filename isn't empty. A null
                    // filename passes this test, but savePlaylist rejects it and reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the build starts skips the build and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        return;
                    }
                    else if (emptyPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so cancel() or onDestroy can cancel it from the
                            // main thread while it builds.
                            builder = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist.title);
                            if (builder != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = emptyPlaylist.description;
                                builder.author = emptyPlaylist.author;
                                builder.category = emptyPlaylist.category;
                                builder.imageUrl = emptyPlaylist.imageUrl;
                                // The four arrays are handed to addTracks in the order files,
                                // titles, descriptions, track types.
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation is checked first, so a playlist built just before the
                    // cancel is still discarded.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, ahead of the
                        // currentPlaylist swap below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast. It moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING, and replaces the loader field.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, emptyPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
                // If currentPlaylist is null or the filename is empty, this ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread. It sets the flag first, so the worker sees it even if no loader
     * or builder exists yet. stopSelf then leads to onDestroy.
     */
    private void cancel()
    {
        cancelled = true;
        if (loader != null)
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null)
        {
            builder.cancel();
        }
        stopSelf();
    }

    /**
     * Returns a playlist only when the read succeeds and is fresh enough. It sets the status to
     * FRESH, STALE, ERROR_LOADING or NOT_FOUND, and leaves it at LOADING on a cancelled read.
     */
    private Playlist loadPlaylist(final String filename, final long maxStaleAgeInMs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null without changing the status from LOADING; a
                // failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long ageInMs = now - loader.timestamp;
                    // Example: with the default maximum of 86,400,000 ms and a timestamp two days
                    // old, the age is 172,800,000, which is over the limit, so the result is STALE
                    // and null is returned. A negative age, meaning a timestamp in the future,
                    // also counts as stale. A maximum of 0 or less skips the check.
                    if (maxStaleAgeInMs > 0 && (ageInMs < 0 || ageInMs > maxStaleAgeInMs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent runs its cancel check and
                        // before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
     * and returns early. A rejected input or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means onDestroy, which sees status SAVING, leaves this writer
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the status name under STATUS, so the static getters in other
     * components see it.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager", MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a reader on another thread sees the new status
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored name and gives UNKNOWN if none has been written yet. The stored string must
     * be a PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            final String defValue = PlaylistStatus.UNKNOWN.name();
            final String status = settings.getString("STATUS", defValue);
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the maximum age to 0, so loads started with this intent never come back STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.LOAD", null, context,
                Audio39252_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell the cause. The filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Action and broadcast names begin with this prefix. The extra keys use a different prefix
     * without the Audio39252 segment.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.";
    }
}
