/*
 * Runs LOAD, EXPAND, SAVE and CANCEL requests for playlists on the IntentService worker thread,
 * one queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * picks a branch by action. A load goes through loadPlaylist and then onPlaylistLoaded. An
 * expansion rebuilds the static current playlist from string-array resources and can chain into
 * savePlaylist, and a save writes the current playlist. Each step records a PlaylistStatus in a
 * field and in shared preferences through updateStatus, so the static getStatus helpers can read
 * progress from other components. Cancellation arrives through onStartCommand on the main thread,
 * and the worker sees it through the volatile flag and the loader and builder objects.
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

public class Audio39315_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix, but the extra keys use a different prefix
     * without the Audio39315 segment, so this value cannot be used to build those keys.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.";
    }

    /**
     * Loader for the latest load or save; volatile because onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the expansion in progress; the main thread can cancel it while the worker is
     * inside addTracks or build.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Last status passed to updateStatus; every error broadcast copies its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared by any code here; the LOAD and EXPAND branches both
     * check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; a successful load or expansion sets it,
     * and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private LocalBroadcastManager broadcastManager;

    public Audio39315_PlaylistManager() {
        super(Audio39315_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result and error notification goes through this manager, which delivers only to
        // receivers in the same app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // unless a save is in progress, cancel a pending or running load
        if(status != PlaylistStatus.SAVING) {
            // Only a loader that is still pending or running is flagged; a finished loader is left
            // as it is.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                // cancel the load operation
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the builder is cancelled whatever the current status is.
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
        // LOAD or EXPAND is still running on the worker. The CANCEL intent is still passed to
        // super below, which queues it, and it later reaches the empty branch in onHandleIntent.
        if(intent != null &&
                ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

            cancelled = true;

            if(playlistFile != null) {
                // cancel the load operation
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // cancel the service.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread for each queued intent in arrival order. Every branch except
     * CANCEL ends in at least one broadcast describing the outcome, after the status has been
     * updated.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
            // The default is 86,400,000 ms. createLoadIntent sends 0 instead, and any value of 0
            // or less turns off the age check in loadPlaylist.
            final long maxAgeMilliSeconds = intent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default: max age is 24 hours

            boolean error = false;
            Playlist playlist = null;
            // A missing or empty filename fails at once with ERROR_LOADING and never creates a
            // loader.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilliSeconds);
            } else {
                // error
                error = true;
            }

            // The order of these checks matters. Cancellation is tested before success, so a load
            // that was cancelled after it produced a playlist still reports CANCELLED_LOADING and
            // never sets currentPlaylist.
            if (error) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (cancelled || (playlistFile != null &&
                                playlistFile.isCancelled()) || (playlistBuilder != null &&
                                                        playlistBuilder.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // publish that a new Playlist object is ready
                onPlaylistLoaded(playlist, filename);
            } else {
                // publish that no playlist could be loaded, with the reason in the status
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status holds the reason left by loadPlaylist, for example STALE when the
                // file is older than the allowed age, NOT_FOUND, or ERROR_LOADING.
                notLoadedIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);

                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            return;
        } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // expand an existing playlist based on the given resources
            //  containing arrays of filenames, titles, and descriptions.
            final Playlist playlistToExpand = currentPlaylist;
            // The static field is read once into a local, so the check and all later reads use the
            // same object. Without a playlist from an earlier load or expansion, the request fails
            // before any resource is read.
            if (playlistToExpand == null) {
                // the playlist to expand is invalid.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts that follow the build.
            final String playlistId = playlistToExpand.id;

            // The four ids name string-array resources; a missing extra defaults to 0.
            final int filesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
            // Saving needs both a non-empty filename and the flag. A null filename passes this
            // test, and savePlaylist then rejects it with ERROR_SAVING and an ERROR broadcast.
            final boolean saveWhenDone = !"".equals(filename)
                    && intent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist playlist = null;

            // A CANCEL handled before this intent reached the worker stops the expansion before
            // any resource is read.
            if (cancelled) {
                // the playlist build operation was cancelled.
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    String[] sourceFiles = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    playlist = null;

                    // read the resources into string arrays
                    playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                    // The builder has just been stored in the field, where onStartCommand and
                    // onDestroy can cancel it while addTracks runs.
                    if (playlistBuilder != null) {
                        sourceFiles = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = playlistBuilder;
                        // Description, category, author and image are copied from the existing
                        // playlist, so only the track list changes; id and title were passed to
                        // the constructor.
                        builder.description = playlistToExpand.description;
                        builder.category = playlistToExpand.category;
                        builder.author = playlistToExpand.author;
                        builder.imageUrl = playlistToExpand.imageUrl;
                        playlist = builder
                                .addTracks(
                                    sourceFiles,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                .build();
                    }
                } // end if(resources != null)
            } // end else(cancelled)

            // Only the builder's own flag is checked at this point. It comes before the null test,
            // so a cancelled build reports CANCELLED_EXPANDING even when build returned null.
            if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // EXPANDED is committed before AudioService and broadcast receivers are told, so
                // isExpanding already returns false when they react.
                updateStatus(PlaylistStatus.EXPANDED);

                // The newly built playlist is passed here, as in the broadcast below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    onPlaylistExpanded(playlist);
                }

                // With a save, the status moves on to SAVING and then to SAVED or ERROR_SAVING,
                // and a PLAYLIST_SAVED or ERROR broadcast follows the PLAYLIST_EXPANDED one.
                if(saveWhenDone) {
                    // want to save expanded file.
                    savePlaylist(playlist, filename);
                }
            }
        } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            // save the playlist that is in the currentPlaylist field.
            final Playlist playlist = currentPlaylist;
            // The playlist is null if nothing has been loaded or expanded yet; savePlaylist then
            // reports ERROR_SAVING.
            final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.CANCEL".equals(action)) {
            // nothing to do here; cancellation is handled in onStartCommand()
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMilliSeconds) {

        // A new loader is created for each load and stored in the field, so a CANCEL can mark it
        // while load runs.
        playlistFile = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if(playlistFile != null) {
            try {
                // Age is measured from the moment the load started, not from when it finished.
                final long startMills = System.currentTimeMillis();
                // attempt to load - throws exceptions if the file can't be read.
                playlistFile.load(this, filename);

                // A cancelled load returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: a file timestamp 3,600,000 ms before the start gives an age of
                    // 3,600,000, which is fresh under the 24-hour default. A timestamp later than
                    // the start gives a negative age, which is treated as STALE unless the check
                    // is turned off.
                    final long ageMillis = (startMills - playlistFile.timestamp);
                    if (maxAgeMilliSeconds <= 0 ||
                            (ageMillis >= 0 && ageMillis <= maxAgeMilliSeconds)) {
                        // age is fresh enough
                        playlist = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED, which
                        // happens only after this method returns.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // file age is too old.
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null for a stale, cancelled, failed, missing or unreadable file; the status
        // tells these cases apart.
        return playlist;
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // This replaces the loader field. While the status is SAVING, onDestroy leaves this
            // loader alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);
                onSavePlaylistSuccess(filename);

                // Returning here skips the error tail below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        onPlaylistError(filename, null);
    }

    /*
    The status is also put into the shared preferences, so that it can be
        read with getStatus() from outside of this service.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast that follows carries the new status even if the
        // preferences could not be written.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /** Read the current status from the shared preferences **/
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Values are written only by updateStatus as enum names, so valueOf can resolve them;
            // any other stored string would make it throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }
    /**
     * These helpers read the persisted value, so a status stays as written, for example EXPANDING,
     * until the next updateStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is always sent, while the filename and playlist id extras are added only
     * when they are not null. The broadcast uses the same action and form as onPlaylistError.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", this.status.name());

        if(filename != null) {
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an intent that starts this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service class with the LOAD action.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.LOAD", null,
                context, Audio39315_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        // 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // always load

        return intent;
    }

    private void onPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast is sent, so receivers that call
        // getCurrentPlaylist get the new playlist.
        currentPlaylist = playlist;

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void onPlaylistExpanded(Playlist playlist) {
        if(playlist == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the static playlist is replaced before receivers are notified, so the
        // next EXPAND or SAVE works on this result.
        currentPlaylist = playlist;

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the filename; the SAVED status is committed just before this is called.
     */
    private void onSavePlaylistSuccess(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastError, with the status extra and the optional
     * filename and playlist id extras.
     */
    private void onPlaylistError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
}
