/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Cancel requests are caught in
 * onStartCommand on the main thread, so they can set the volatile cancelled flag and stop the
 * current loader or builder while a request is still running. The last loaded or expanded playlist
 * is kept in a static field shared with callers, and expand and save both read it, so a load or an
 * expansion has to run before them. Each status change is also written to a private
 * SharedPreferences file, so other components can check progress through getStatus without binding
 * to the service.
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

public class Audio39255_PlaylistManager extends IntentService {

    // Prefix shared by actions, broadcasts and the preferences file
    private static final String _CLASSNAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager";
    /**
     * Request actions, which onHandleIntent dispatches on; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_EXPAND = _CLASSNAME + ".action.EXPAND";
    private static final String ACTION_SAVE = _CLASSNAME + ".action.SAVE";
    private static final String ACTION_LOAD = _CLASSNAME + ".action.LOAD";
    private static final String ACTION_CANCEL = _CLASSNAME + ".action.CANCEL";

	/**
	 * Extras carrying string-array resource ids; EXPAND reads each one with a default of 0 and
	 * passes it to getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    /**
     * Long milliseconds; a value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Saving happens only when this flag is true and the filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries playlist.id on the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_PREFIX = _CLASSNAME + ".";
    //// Broadcast Intent Fields
    // Actions / Categories
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Extras
	public static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";


    /**
     * setStatus writes and getStatus reads the key "STATUS" in this one file.
     */
    private static final String PREFS_NAME = _CLASSNAME;

    /**
     * Static, so it outlives any single service instance; it is replaced after a successful load
     * or expansion, and it is what EXPAND and SAVE read.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last setStatus value; the error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // true if user has canceled loading, etc. operation

    public Audio39255_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio39255_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // A running save is not interrupted
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state field directly, while the builder has a
            // cancel() method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Override startCommand() so that we can catch {@link ACTION_CANCEL}

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Because this runs on the main thread, the flag and the cancels reach a request that
            // is already running on the worker thread.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, so it later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                // Set before the file is read, so components polling getStatus see LOADING for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

				// A null or empty name is reported as ERROR_LOADING, and the broadcast has no
				// filename extra.
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
				
				// Leaves status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
				// the loader was cancelled without failing.
				playlist = loadPlaylist(filename, maxAgeMS);

                // If user "canceled" intent, or loading was canceled because a new task
                // attempted to use the same resources, then report the cancellation and return.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				
				if (playlist != null) {
					// Playlist was successfully loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed or stale load
                        // keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Notify calling activity that we were not able to load the playlist file
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers use this to tell STALE from NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a replacement of currentPlaylist during expansion does
				// not change this source.
				final Playlist sourcePlaylist = currentPlaylist;

                // With nothing to expand, the error broadcast carries neither a filename nor an
                // id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistID = sourcePlaylist.id;
				// Each id is handed to getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set the save
                // still runs, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources;

                // If user requested that this task be canceled, report it and skip the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist == null || (resources = getResources()) == null) {
                    playlist = null;
                } else {
					// Stored in the field before tracks are added, so a cancel from onStartCommand
					// or onDestroy can reach this builder; it starts from the source's id and
					// title.
					playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
	
					if (playlistExpander != null) {
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Initialize expander with partial playlist values
                        Playlist.PlaylistBuilder expander = playlistExpander;
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.category = sourcePlaylist.category;
                        expander.imageUrl = sourcePlaylist.imageUrl;

                        // The four arrays read above go to addTracks, and build() gives the
                        // expanded playlist.
                        playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					} else {
                        playlist = null;
                    }
				}

                // Return if loading was canceled because new expansion task was added for same playlist
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

				if (playlist != null) {
                    // Status goes to EXPANDED first; an optional save below then moves it on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update playlist(s) being tracked by service, if needed
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here on, a SAVE request writes the expanded playlist, not the one
                        // that was loaded.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // save playlist, if user requested
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
				}

			} else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);					
			} else if (ACTION_CANCEL.equals(action)) {
                // This action is handled in onStartCommand() because onHandleIntent()
                // will not fire until service's worker thread is available.
            }
		}
	}

	/**
	 * Replaces the loader field so a cancel can reach it, loads the file, and then accepts the
	 * result only if it is new enough by the loader's timestamp. It returns null when the playlist
	 * is stale, cancelled, failed, missing or hits an IOException, and it tells AudioService only
	 * about a fresh playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMS) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                final long timeNowMS = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default one-day limit of 86,400,000 ms, a timestamp two
                    // hours old gives 7,200,000 and is FRESH, while one 25 hours old is STALE; a
                    // timestamp in the future gives a negative age and is STALE unless maxAgeMS is
                    // 0 or less.
                    final long playlistAgeMS = timeNowMS - loader.timestamp;

                    if (maxAgeMS <= 0 || (playlistAgeMS >= 0 && playlistAgeMS <= maxAgeMS)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                // Because this is not a fatal error, don't inform calling
                // activity of exception; instead, just update status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}
	
	
	/**
	 * Wraps the playlist in a new loader that does the writing, then broadcasts SAVED and returns.
	 * A null playlist, a null or empty filename, and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null) {
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                try {
                    setStatus(PlaylistStatus.SAVING);

                    // While status is SAVING, onDestroy leaves this loader alone.
                    loader = new Playlist.PlaylistLoader(playlist);

                    if (loader != null) {
                        loader.save(this, playlistFilename);
                        setStatus(PlaylistStatus.SAVED);
                        // Notify calling activity that we completed the operation
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

    /**
     * commit() writes synchronously, so a getStatus call made right after from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when the key is absent; the values stored come from setStatus's name(),
     * which valueOf maps back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
       PlaylistStatus status = PlaylistStatus.UNKNOWN;
       final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
       if (prefs != null && prefs.contains("STATUS")) {
           status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
       }
       return status;
    }

    /**
     * Reads the stored status, so any ContextWrapper, such as an Activity, can call these without
     * the service running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Creates a load playlist intent with respect to a single playlist.
	 * The maximum age is set to 0, so the playlist is never treated as stale.
	 * 
	 * @param fileName name of the playlist file.
	 * @return an intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39255_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}
    
	
	/**
	 * Always includes the current status name; the filename and id extras are added only when
	 * non-null, so receivers must handle them being absent.
	 */
	private void broadcastError(String playlistFilename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
        if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
