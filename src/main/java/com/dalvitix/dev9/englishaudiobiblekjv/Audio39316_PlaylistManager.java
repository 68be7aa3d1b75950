/*
 * Runs playlist work on a background worker thread: loading a playlist from a file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each outcome is
 * reported to the rest of the app through local broadcasts. onHandleIntent dispatches on the
 * intent action and shares the static currentPlaylist with other components: a successful load or
 * expand replaces it, tells AudioService, and broadcasts, while EXPAND and SAVE only read it.
 * Every status change goes through setStatus, which also stores it in shared preferences so the
 * static getStatus helpers can read it from elsewhere. A CANCEL intent is acted on in
 * onStartCommand on the main thread by flagging the loader and builder, which the worker checks
 * once its current step returns.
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

public class Audio39316_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and every caller. EXPAND and SAVE act on it, so they need a prior
     * successful LOAD or a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Its value is the last status passed to setStatus, which broadcastError also reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Stored in a field, not a local, so onStartCommand and onDestroy on the main thread can flag
     * the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Every broadcast goes through this LocalBroadcastManager, so only receivers in the same app
     * process get them.
     */
    private LocalBroadcastManager broadcaster;

    public Audio39316_PlaylistManager()
    {
        // The name passed to IntentService is used for its worker thread.
        super("Audio39316_PlaylistManager");
    }

    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Audio39316_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Getter for the current playlist.
     *
     * @return  The playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio39316_PlaylistManager.currentPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Cancel loading a playlist if the service is destroyed, unless it has started saving to disk because saving should not be interrupted.
        if (this.status != PlaylistStatus.SAVING)
        {
            // Only a loader that has not finished is flagged, and its state is written directly.
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, a pending or running builder is cancelled even while a save is in
        // progress.
        if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning()))
            this.builder.cancel();

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A CANCEL intent is handled here on arrival, not queued behind the running work, so it can interrupt loading or expanding.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (PlaylistManager_ACTION_CANCEL.equals(action))
            {
                // onHandleIntent checks this flag after loadPlaylist returns and before an
                // expansion starts. The loader and builder are flagged too, so work already in
                // progress can stop.
                this.cancelled = true;

                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (this.builder != null)
                    this.builder.cancel();

                // Stopping the service leads to onDestroy, which again cancels any loader or
                // builder still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Executed in a background worker thread.
     *
     * @param intent    The Intent supplied to Context.startService(Intent), whose action selects loading, expanding or saving a playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (PlaylistManager_ACTION_LOAD.equals(action))
            {
                // Set before reading, so isLoadingOrExpanding reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                // When the extra is missing, the one-day default applies. createLoadIntent always
                // passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, PlaylistManager_MAX_AGE_MILLISECS_DEFAULT);

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if ((filename == null) || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // at LOADING if cancelled. On a fresh load it has already told AudioService before
                // the cancel check below runs.
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                // Cancellation can come from three places: the flag set by a CANCEL intent, the
                // loader's own state, or a builder left over from an earlier expansion.
                if (this.cancelled ||
                   ((this.loader != null) && this.loader.isCancelled()) ||
                   ((this.builder != null) && this.builder.isCancelled()))
                {
                    // Cancelled while loading; any loaded playlist is discarded.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent intentToSend = new Intent();
                        intentToSend.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist get the new one. The status stays
                        // FRESH.
                        Audio39316_PlaylistManager.currentPlaylist = playlist;
                        intentToSend.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                        intentToSend.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentToSend);
                    }
                }
                else
                {
                    final Intent intentToSend = new Intent();
                    intentToSend.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
                    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point the status is whatever loadPlaylist left. That is STALE,
                    // NOT_FOUND or ERROR_LOADING. Receivers use it to tell these apart.
                    intentToSend.putExtra(PlaylistManager_EXTRA_STATUS, this.status.name());
                    intentToSend.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(intentToSend);
                }
            }
            else if (PlaylistManager_ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // If no playlist is shared, the else branch further down reports ERROR_EXPANDING
                // with neither a filename nor an id.
                final Playlist playlist = Audio39316_PlaylistManager.currentPlaylist;

                if (playlist != null)
                {
                    final String originalPlaylistId = playlist.id;
                    // All four resource ids are required. Each defaults to 0 when its extra is
                    // absent, and 0 is not a valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                    // Example: a null filename with the flag true passes this test, because only
                    // the empty string is excluded. savePlaylist then rejects it with ERROR_SAVING
                    // after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // A cancel that arrived before expansion starts ends here, and the error
                    // carries the current playlist id.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder starts from the current playlist's id and title. It is
                            // kept in the field so CANCEL or onDestroy can cancel it while
                            // addTracks runs.
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (this.builder != null)
                            {
                                final String[] filenameConfigs = resources.getStringArray(filesResId);
                                final String[] titleConfigs = resources.getStringArray(titlesResId);
                                final String[] descriptionConfigs = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeConfigs = resources.getStringArray(trackTypeResId);

                                // carry the state of the current playlist over to the expanded one
                                this.builder.description = playlist.description;
                                this.builder.category = playlist.category;
                                this.builder.author = playlist.author;
                                this.builder.imageUrl = playlist.imageUrl;

                                // The four arrays go to addTracks together, and build() yields the
                                // expanded playlist. The current playlist itself is only read
                                // here, never changed.
                                newPlaylist = this.builder.addTracks(filenameConfigs, titleConfigs, descriptionConfigs, trackTypeConfigs).build();
                            }
                        }
                    }

                    // A builder cancellation overrides any playlist that build() returned. The
                    // error carries the id captured before expanding started.
                    if ((this.builder != null) && this.builder.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // AudioService hears about the new playlist before currentPlaylist is
                        // replaced and before the EXPANDED broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            final Intent intentToSend = new Intent();
                            intentToSend.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio39316_PlaylistManager.currentPlaylist = newPlaylist;
                            intentToSend.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcaster.sendBroadcast(intentToSend);
                        }

                        // Saving comes after the EXPANDED broadcast. savePlaylist moves the status
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding == true)
                            this.savePlaylist(newPlaylist, filename);
                    }
                    else // no expanded playlist was built
                    {
                        // Reached when getResources returned null or build() produced no playlist.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (PlaylistManager_ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever is shared at this moment. If nothing is shared, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = Audio39316_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            }
            else if (PlaylistManager_ACTION_CANCEL.equals(action))
            {
                // do nothing, cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Creates a new `loader`, reads the playlist file with it and builds a Playlist from it.
     *
     * @param filename              The name of the file to read.
     * @param maxAgeMilliseconds    If greater than 0, the loader's saved time is compared to the current time; if the data is older than this
     *                              value (or saved in the future), the status is set to STALE and no playlist is built.
     *
     * @return      The Playlist loaded into memory, or null if it was not found, stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
    {
        // A fresh loader for each load replaces whatever loader an earlier save left in the field,
        // so a cancel reaches this one.
        this.loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (this.loader != null)
        {
            try
            {
                // The time is taken before the read, so age is measured from when loading started.
                final long systemTimeMillis = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A loader that was cancelled but did not fail matches neither branch. The status
                // stays LOADING and null is returned, which onHandleIntent reports as
                // CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    final long age = systemTimeMillis - this.loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 172800000 ms in the past, age
                    // exceeds the limit and the result is STALE. A timestamp later than the
                    // current time gives a negative age and is also STALE. A maxAge of 0 or less
                    // skips this test.
                    if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
                        this.setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // The playlist is only built for fresh data, and AudioService is told
                        // before onHandleIntent decides whether the load was cancelled.
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Saves the playlist to a file using a new `loader`, and broadcasts either PLAYLIST_SAVED or an error.
     *
     * @param playlist  Playlist to save.
     * @param filename  Filename to save to.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        // A null playlist, or a filename that is null or empty, fails before any loader is
        // created.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Set again because EXPAND arrives here with the status at EXPANDED. While the status is
        // SAVING, onDestroy does not flag the loader.
        this.setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to be written and replaces the field, so a CANCEL or
        // onDestroy reaches this instance.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null)
            return;

        try
        {
            this.loader.save(this, filename);

            // On success the method returns early, skipping the error tail below.
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intentToSend = new Intent();
            intentToSend.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
            intentToSend.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(intentToSend);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached only when save threw an IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }


    /**
     * Sets the status and persists it in the shared preferences.
     *
     * @param status
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first because broadcastError reads it right after most setStatus calls.
        this.status = status;

        final SharedPreferences settings = this.getSharedPreferences(SharedPreferences_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(SharedPreferences_STATUS, status.name());
                // commit() writes to storage before returning, so a later getStatus sees the
                // value. Every caller of setStatus runs on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Reads the persisted status from the shared preferences.
     *
     * @param contextWrapper
     *
     * @return  The status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences(SharedPreferences_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            // valueOf throws on a name the enum lacks. setStatus stores only status.name(), so
            // values it wrote always parse.
            if (settings.contains(SharedPreferences_STATUS))
                playlistStatus = PlaylistStatus.valueOf(settings.getString(SharedPreferences_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }


    /**
     * Like the two helpers below, this reads the stored status rather than a live field. The
     * stored value outlives the service, so it shows the last status set, even after the service
     * has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audio39316_PlaylistManager.getStatus(contextWrapper);

        return ((status == PlaylistStatus.EXPANDING));
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audio39316_PlaylistManager.getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = Audio39316_PlaylistManager.getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Creates a PlaylistManager_ACTION_LOAD Intent with the filename and a max age of 0 (no age check) in the Intent extras.
     *
     * @param context       The Context object used to instantiate the Intent.
     * @param filename      The file name to find and load.
     * @return
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // This is an explicit intent for this service, with the LOAD action and no data Uri.
        final Intent intent = new Intent(PlaylistManager_ACTION_LOAD, null, context, Audio39316_PlaylistManager.class);
        intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        // 0 turns off the age test in loadPlaylist, which only applies when maxAge is greater than
        // 0.
        intent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }




    /*****************************************************************************************************************/

    /**
     * Broadcasts an ERROR intent carrying the current status and, if given, the filename and playlist id.
     *
     * @param filename
     * @param originalPlaylistId
     */
    private void broadcastError(final String filename, final String originalPlaylistId)
    {
        // The status extra comes from the field, so each caller sets the status before calling
        // this, as every call site does.
        final Intent intentToSend = new Intent();
        intentToSend.setAction(PlaylistManager_BROADCAST_ERROR);
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
        intentToSend.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
        if (filename != null)
            intentToSend.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        if (originalPlaylistId != null)
            intentToSend.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, originalPlaylistId);
        broadcaster.sendBroadcast(intentToSend);
    }


    /**
     * Gives outside components the prefix used by the action and broadcast names. The extras use a
     * different prefix.
     */
    static public String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }



    /*********************************** CONSTANTS ******************************************/
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager.";

    /**
     * The four action names that onHandleIntent and onStartCommand compare against.
     */
    static final String PlaylistManager_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    static final String PlaylistManager_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final String PlaylistManager_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    static final String PlaylistManager_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL"; // no extra
    /**
     * Broadcast actions. NOT_LOADED and SAVED are private, so other classes cannot name them
     * through these constants.
     */
    static final String PlaylistManager_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * The status extra holds a PlaylistStatus name, as set by broadcastError or the NOT_LOADED
     * broadcast.
     */
    static final String PlaylistManager_EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PlaylistManager_EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86400000.
     */
    static final long PlaylistManager_MAX_AGE_MILLISECS_DEFAULT = 86400000L; // one day

    /**
     * These preferences are opened in MODE_PRIVATE, and their STATUS key holds the enum name
     * written by setStatus.
     */
    private static final String SharedPreferences_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39316.PlaylistManager";
    private static final String SharedPreferences_STATUS = "STATUS";
}
