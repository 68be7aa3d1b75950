/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and, when it is fresh enough, publishes it as the shared static current
 * playlist. EXPAND rebuilds that current playlist with tracks taken from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll it through the static
 * getStatus helpers. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * stop a job that is already running.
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

public class Audio39307_PlaylistManager
    extends IntentService
{
    private static final String PACKAGE_NAME = "com.dalvitix.dev9.englishaudiobiblekjv";
    private static final String PREFS_NAME   = PACKAGE_NAME + ".Audio39307.PlaylistManager";

    /**
     * Every action and broadcast name below is built on this prefix.
     */
    public static String getActionPrefix()
    {
        return PACKAGE_NAME + ".Audio39307.PlaylistManager.";
    }
    /**
     * Actions handled by onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
     */
    private static String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
    private static String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
    private static String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";
    private static String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
     * them; ERROR carries EXTRA_STATUS plus the file name or playlist id when known.
     */
    static String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";

    static String EXTRA_FILENAME                 = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static String EXTRA_MAX_AGE_MILLISECS        = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static String EXTRA_SAVE_AFTER_EXPANDING     = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static String EXTRA_FILES_RES_ID             = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID            = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID      = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID       = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static String EXTRA_PLAYLIST_ID              = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static String EXTRA_STATUS                   = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Shared across the process: LOAD sets it, EXPAND reads and replaces it, and SAVE reads it, so
     * EXPAND and SAVE need a prior LOAD or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;
    static void  setCurrentPlaylist(Playlist playlist)  { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist()                { return currentPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or change these fields.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus     status        = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager broadcastManager;
    /**
     * Once set, this stays true for the rest of this service instance, because no path clears it.
     */
    private volatile boolean            cancelled;

    public Audio39307_PlaylistManager() {
        super("Audio39307_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a save in progress as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of the worker's queue, so it can flag the job that
        // onHandleIntent is running now; otherwise the cancel would wait in the queue until that
        // job ended.
        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }

        // The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String  fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent passes 0,
                // which switches off the age check in loadPlaylist.
                final long    maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);   // assume playlist no older than 24 hours old
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation takes priority over any result, so a playlist returned after a
                // cancel is dropped and reported as CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled())
                              || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached for STALE, NOT_FOUND and failed loads; EXTRA_STATUS tells receivers
                    // which one.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS,   status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String   playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
    				// Missing ids default to 0, so callers must pass all four, because each one is
    				// resolved with getStringArray.
    				final int    filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int    titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int    descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int    trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String fileName            = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off here; a null name with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    // Checked before building, so a cancel that arrived while this intent waited
                    // in the queue skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
    				else if (playlist != null) {
    					Resources res = this.getResources();
    					if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it;
                            // it copies the id, title and metadata from the current playlist, and
                            // its tracks come from the four parallel arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    						if (expander != null) {
    							String[] files        = res.getStringArray(filesResId);
    							String[] titles       = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
    							String[] trackTypes   = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
    							expander.imageUrl     = playlist.imageUrl;
    							expander.author       = playlist.author;
    							expander.category     = playlist.category;
    					        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    						}
                        }
    				}
    
    				// Checked before the result, so a cancel during addTracks is reported as
    				// CANCELLED_EXPANDING even if build returned a playlist.
    				if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
    				else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first; after that the current playlist is replaced
                        // and receivers are notified.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving happens after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    }
        			else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
        		else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String   fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
			else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
		}
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it while the load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load leaves the status at LOADING and returns null, and
                // onHandleIntent then turns that into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadedOn = loader.timestamp;
                    final long age      = now - loadedOn;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age > maxAge gives STALE and a null playlist; a timestamp later than now
                    // makes age negative, which is also STALE; maxAge 0 skips the check.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                         setStatus(PlaylistStatus.STALE);
                     else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh load reaches AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String fileName) {
        // Each failure here is reported through the error broadcast; no PLAYLIST_SAVED is sent.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set again because the expand path arrives here with EXPANDED; it also makes onDestroy
        // leave this loader alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
            	final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the new value is stored before this returns and a later
     * getStatus from another component reads it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            final String statusString = prefs.getString("STATUS",    PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored string to be an exact enum constant name, which holds for
            // values written by setStatus.
            status = PlaylistStatus.valueOf(statusString);
        }
        else status = PlaylistStatus.UNKNOWN;
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio39307_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Every caller sets the status first, so EXTRA_STATUS names the reason for the failure.
     */
    private void broadcastError(String fileName, String playlistId) {
    	final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)   broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
