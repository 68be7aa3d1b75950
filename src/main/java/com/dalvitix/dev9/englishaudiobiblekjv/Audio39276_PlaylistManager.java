/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and the playlist that was loaded or expanded is kept in the
 * static currentPlaylist. Each step also writes a PlaylistStatus to SharedPreferences, so other
 * components can read progress through the static getStatus helpers. A cancel request arrives
 * through onStartCommand on the main thread and sets volatile fields that the worker checks. An
 * expand request needs a playlist already in currentPlaylist, so a load or setCurrentPlaylist must
 * come first.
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

public class Audio39276_PlaylistManager extends IntentService
{
    /**
     * Written by the worker through setStatus and read on the main thread by onDestroy;
     * broadcastError sends its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and every save, and kept in a field so cancel and onDestroy can reach
     * it while loading is still running.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so the playlist outlives each service instance; AudioService and other classes reach
     * it through the getter and setter.
     */
    private static Playlist       currentPlaylist;

    /**
     * Holds the builder from the most recent expand; it is not cleared afterwards, so later
     * requests still see its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel request and never reset, so every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio39276_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio39276_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The prefix ends with a dot; setStatus and getStatus drop that last character to get the
     * preferences file name.
     */
    static public String getActionPrefix()
    {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39276.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Fetched once; every broadcast from this service is app-local.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't interrupt the loader while a save is in progress.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
        // even while onHandleIntent is busy with earlier work.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even when other intents are
                // queued, and onDestroy then cancels the loader and expander again.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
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
                setStatus(PlaylistStatus.LOADING);

                final String  filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is 1000*60*60*24 = 86,400,000 ms. createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
                // A missing or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading, so a playlist that loaded is thrown away
                // if a cancel arrived meanwhile. A cancelled expander left over from an earlier
                // expand also makes this load report cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can call
                        // getCurrentPlaylist right away.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field, so a change to it during the expand
                // doesn't affect this run.
                final Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = partialPlaylist.id;

                // Each id defaults to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id that doesn't exist, so callers must supply
                // all four.
                final int bookRefsResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int bookTitlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int bookDescsResId         = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int bookTrackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename            = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                }
                else if (partialPlaylist != null)
                {
                    Resources res = this.getResources();
                    if (res != null)
                    {
                        // The new builder takes only the id and title. The metadata is copied
                        // below, and the tracks come from the four resource arrays, not from the
                        // partial playlist.
                        expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                        if (expander != null)
                        {
                            String[] bookRefs          = res.getStringArray(bookRefsResId);
                            String[] bookTitles        = res.getStringArray(bookTitlesResId);
                            String[] bookDescs         = res.getStringArray(bookDescsResId);
                            String[] bookTrackTypes    = res.getStringArray(bookTrackTypesResId);

                            expander.description = partialPlaylist.description;
                            expander.category = partialPlaylist.category;
                            expander.author = partialPlaylist.author;
                            expander.imageUrl = partialPlaylist.imageUrl;

                            // The four arrays are handed over side by side as book refs, titles,
                            // descriptions and track types.
                            playlist = expander.addTracks(bookRefs, bookTitles, bookDescs, bookTrackTypes).build();
                        }
                    }
                }

                // A cancel that arrives after the check above only shows up here, through
                // expander.cancel().
                if (expander != null && expander.isCancelled())
                {
                    // Expansion was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, and runs before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the partial one only after
                            // AudioService has been told about it, and before the broadcast goes
                            // out.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving moves the status to SAVING and then to SAVED or ERROR_SAVING,
                            // after EXPANDED has already been broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; if nothing has been loaded, savePlaylist gets null
                // and reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String  filename  = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled by onStartCommand
            }
        }
    }

    /**
     * Action and broadcast names use the getActionPrefix string, while the extras use their own
     * fixed prefix.
     */
    static final String ACTION_CANCEL = Audio39276_PlaylistManager.getActionPrefix() + "action.CANCEL";
    static final String ACTION_LOAD   = Audio39276_PlaylistManager.getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = Audio39276_PlaylistManager.getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE   = Audio39276_PlaylistManager.getActionPrefix() + "action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED     =
        Audio39276_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        Audio39276_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   =
        Audio39276_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      =
        Audio39276_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               =
        Audio39276_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME               =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING   =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS      =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID           =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID          =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID    =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID     =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS                 =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID            =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Returns the playlist only when it loaded and is fresh. Otherwise it returns null and leaves
     * the reason in status; a cancelled load leaves status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the time spent reading the file doesn't count
                // toward the age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                }
                else
                {
                    long age = timeNow - loader.timestamp;
                    // Age is measured from the timestamp stored in the file. With the default
                    // 86,400,000 ms, an age of 90,000,000 is STALE. A timestamp in the future
                    // gives a negative age, which is also STALE. A max age of 0 or less accepts
                    // any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        // Data on file is stale.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // No data on file.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException ioe)
            {
                // FileNotFoundException is an IOException, so its catch must come first to give
                // NOT_FOUND rather than ERROR_LOADING.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Reports success with a PLAYLIST_SAVED broadcast and any failure with a BROADCAST_ERROR
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces the field. While status is SAVING, onDestroy
        // leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences statusInfo =
            getSharedPreferences(
                    Audio39276_PlaylistManager.getActionPrefix().substring(0, Audio39276_PlaylistManager.getActionPrefix().length() - 1),
                    Context.MODE_PRIVATE);
        if (statusInfo != null)
        {
            SharedPreferences.Editor edit = statusInfo.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN if setStatus has never run. setStatus only stores enum names, so valueOf gets
     * one of those.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusInfo =
            context.getSharedPreferences(
                    Audio39276_PlaylistManager.getActionPrefix().substring(0, Audio39276_PlaylistManager.getActionPrefix().length() - 1),
                    Context.MODE_PRIVATE);
        if (statusInfo != null && statusInfo.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(statusInfo.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39276_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * The status extra is read from the field at send time, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
