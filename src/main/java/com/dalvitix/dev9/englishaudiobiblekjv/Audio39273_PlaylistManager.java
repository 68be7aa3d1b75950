/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Loading reads a saved playlist and can reject it
 * as too old. Expanding takes the current playlist as a template and adds tracks from string-array
 * resources. Saving writes the current playlist to a file. The current playlist is held in a
 * static field, so it outlives any one service instance, and every status change is also written
 * to SharedPreferences so other components can query it without the service. A cancel request is
 * handled on the main thread in onStartCommand by setting flags that the worker checks after
 * loading and before and after expanding.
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

public class Audio39273_PlaylistManager extends IntentService {

    /**
     * Also serves as the SharedPreferences file name in setStatus and getStatus, and
     * getActionPrefix returns it with a trailing dot.
     */
    private static final String _ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager";
    /**
     * Extra keys use this prefix, not the action prefix, so the filename extra is _EXTRA_PREFIX +
     * ".extra.FILENAME" both in incoming requests and in outgoing broadcasts.
     */
    private static final String _EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager";
    private static final String ACTION_LOAD = _ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_CANCEL = _ACTION_PREFIX + ".action.CANCEL";
    private static final String playlist_manager_broadcast_PLAYLIST_LOADED = _ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String playlist_manager_broadcast_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String playlist_manager_broadcast_PLAYLIST_EXPANDED = _ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String playlist_manager_broadcast_PLAYLIST_SAVED = _ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String playlist_manager_broadcast_ERROR = _ACTION_PREFIX + ".broadcast.ERROR";

    // fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request on the main thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;

    // Persistent playlist properties
    private static Playlist currentPlaylist;
    /**
     * Written after a successful load or expand; the expand action reads it as its template and
     * the save action writes it out.
     */
    static void setCurrentPlaylist(Playlist pl) { Audio39273_PlaylistManager.currentPlaylist = pl; }
    static Playlist getCurrentPlaylist() { return Audio39273_PlaylistManager.currentPlaylist; }

    /**
     * Holds the loader of the most recent load or save, so the main thread can mark it cancelled
     * while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Holds the builder of the latest expand, so a cancel request can stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;


    //
    // Service methods
    //

    public Audio39273_PlaylistManager() {
        super("Audio39273_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while a save is running, so stopping the service does not cut a
        // save short; the builder is cancelled in every state.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy; the intent still goes to super and reaches
        // onHandleIntent, which ignores it.
        if (intent != null && Audio39273_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null)
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (Audio39273_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Status is set before the filename check, so an empty or null name ends with
                // ERROR_LOADING stored rather than the previous status.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(_EXTRA_PREFIX + ".extra.FILENAME");
                // Without the extra, the limit is 24 * 3600 * 1000 = 86,400,000 ms (one day);
                // createLoadIntent sends 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = this.loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over a loaded playlist, which is then discarded; the check
                // covers the service flag, the loader and any builder left over from an earlier
                // expand.
                if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(playlist_manager_broadcast_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.FILENAME", filename);
                        broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist set last.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio39273_PlaylistManager.playlist_manager_broadcast_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.STATUS", this.status.name());
                    broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ((_ACTION_PREFIX + ".action.EXPAND").equals(action)) {
                // Build the playlist
                this.setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                boolean saveAfterExpanding = false;
                // The template is the playlist from the latest successful load or expand; without
                // one, expansion cannot start.
                Playlist template = Audio39273_PlaylistManager.currentPlaylist;
                if (template == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String templateId = template.id;
                // Each id must name a string-array resource; the four arrays go to addTracks in
                // the order names, titles, descriptions, track types.
                int fileNamesResId = intent.getIntExtra(_EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
                int fileTitlesResId = intent.getIntExtra(_EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
                int fileDescsResId = intent.getIntExtra(_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);

                String saveFileName = intent.getStringExtra(_EXTRA_PREFIX + ".extra.FILENAME");
                // A null filename passes this test ("".equals(null) is false), so with the flag
                // set, savePlaylist still runs and reports ERROR_SAVING for the null name.
                saveAfterExpanding = (!"".equals(saveFileName))
                        && intent.getBooleanExtra(_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);

                // Do the expansion
                if (this.cancelled) {
                    // A cancel that arrived before expansion begins skips the build entirely.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    // Expand the playlist
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder is stored in the field before it does any work, so
                        // onStartCommand can cancel it while addTracks is running.
                        this.expander = new Playlist.PlaylistBuilder(template.id, template.title);
                        if (this.expander != null) {
                            String[] fileNames = res.getStringArray(fileNamesResId);
                            String[] fileTitles = res.getStringArray(fileTitlesResId);
                            String[] fileDescriptions = res.getStringArray(fileDescsResId);
                            String[] fileTrackTypes = res.getStringArray(trackTypesResId);

                            // Metadata is copied from the template; the tracks come only from the
                            // resource arrays.
                            this.expander.description = template.description;
                            this.expander.author = template.author;
                            this.expander.category = template.category;
                            this.expander.imageUrl = template.imageUrl;
                            playlist = this.expander.addTracks(fileNames, fileTitles, fileDescriptions, fileTrackTypes).build();
                        }
                    }
                }

                // Broadcast results, if not cancelled
                if (this.expander != null && this.expander.isCancelled()) {
                    // A cancel during the build is reported even when build returned a playlist,
                    // and that playlist is discarded.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateId);
                    return;
                } else if (playlist != null) {
                    // AudioService is told first, then the playlist becomes current and is
                    // broadcast, and only then is it saved, so a failed save does not undo the
                    // expand broadcast.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the built playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio39273_PlaylistManager.playlist_manager_broadcast_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // savePlaylist sends its own PLAYLIST_SAVED or ERROR broadcast.
                    if (saveAfterExpanding)
                        this.savePlaylist(playlist, saveFileName);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            } else if ((_ACTION_PREFIX + ".action.SAVE").equals(action)) {

                // A null current playlist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                playlist = Audio39273_PlaylistManager.currentPlaylist;
                final String saveFileName = intent.getStringExtra(_EXTRA_PREFIX + ".extra.FILENAME");
                this.savePlaylist(playlist, saveFileName);

            } else if (Audio39273_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // we don't need a handler for this
            }
        }
    }

    /**
     *
     * @return the playlist that was loaded, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is created on each call and stored in the field so a cancel request can
        // mark it.
        this.storage = new Playlist.PlaylistLoader();

        try {
            long startTime = System.currentTimeMillis();
            if (this.storage != null) {
                this.storage.load(this, filename);
                // A failure sets ERROR_LOADING; a cancel returns null with LOADING still set, and
                // the caller then reports CANCELLED_LOADING.
                if (this.storage.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.storage.isCancelled() || this.storage.hasFailed())
                    return null;

                // With startTime 5,000 and timestamp 1,000, elapsed is 4,000 and the playlist is
                // fresh under the one-day default; a timestamp later than startTime gives a
                // negative value, which counts as stale; maxAgeMillis 0 skips the test.
                long elapsed = startTime - this.storage.timestamp;
                if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.storage.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller checks for cancellation, so it hears of a
                // playlist that the caller may still discard.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is a
            // subclass, which keeps NOT_FOUND apart from ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Returns null on every failure path; the status field tells which failure occurred.
        return playlist;
    }

    /**
     * Only a successful save returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, and the SAVING status makes onDestroy leave this loader
            // alone.
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null)
                return;

            try {
                this.storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio39273_PlaylistManager.playlist_manager_broadcast_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save in Shared Preferences
        SharedPreferences prefs = this.getSharedPreferences(_ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the new status is stored before the worker moves on and
        // before any broadcast is sent.
        editor.commit();
    }

    /**
     * Reads the stored value rather than the field, so callers need no service instance; returns
     * UNKNOWN when nothing is stored, and valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(_ACTION_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    /**
     * A max age of 0 disables the staleness check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio39273_PlaylistManager.class);
        loadIntent.putExtra(_EXTRA_PREFIX + ".extra.FILENAME", filename);
        loadIntent.putExtra(_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }


    /**
     * The current status name is always included; filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio39273_PlaylistManager.playlist_manager_broadcast_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.STATUS", this.status.name());
        if (filename != null)
        broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(_EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * The trailing dot lets callers append suffixes such as "broadcast.ERROR" directly.
     */
    public static String getActionPrefix() { return _ACTION_PREFIX + "."; }
}
