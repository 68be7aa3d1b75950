/*
 * Runs playlist jobs one at a time on a worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file.
 * Results go out as local broadcasts. Each step writes a PlaylistStatus both to a field and to
 * shared preferences, so other components can poll it through the static getters. Cancel intents
 * are handled on the main thread in onStartCommand, and the worker checks the cancel flags after
 * each long step. The static current playlist is replaced by successful load and expand broadcasts
 * and is read by expand and save, so one of those jobs, or setCurrentPlaylist, must run first.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio39296_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate; every broadcast method uses it, so none of them can run before onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";
	/**
	 * Preferences file holding the "STATUS" key, written by setStatus and read by the static
	 * getStatus, so status can be read without a running instance.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39296.PlaylistManager";

	// Load playlist
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD"; 
	
	// Expand playlist
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	
	// Save playlist
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	// Cancel loading, expanding, or saving playlist
	private static final String ACTION_CANCEL_FOREGROUND_TASK = ACTION_PREFIX + "action.CANCEL"; 
	
	// Extra parameter key for the filename of the playlist to save or load
	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; 
	
	// Extra parameter key for the maximum allowed age of the playlist to load, in milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Action for broadcast when playlist is loaded
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// Action for broadcast when playlist is not loaded
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Action for broadcast when playlist is expanded
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Action for broadcast when playlist is saved
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Action for broadcast when an error occurs
	private static final String ACTION_PLAYLIST_LOADER_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra key for the playlist ID
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() in not-loaded and error broadcasts so receivers can tell why a
	 * job failed.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Resource ids of the four parallel string arrays that expand reads; a missing extra becomes
	 * 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared across service instances and with callers; jobs read it from the
	 * worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy cancel it
	 * from the main thread. savePlaylist also stores its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by a cancel intent, so within one instance every later load or expand
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcast extras read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio39296_PlaylistManager() {
        super("Audio39296_PlaylistManager");
    }
    
    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }
    
	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels an unfinished loader unless the current job is a save, so a save in progress is left
	 * to finish.
	 */
	@Override
	public void onDestroy () {
		
		// If the playlist is not being saved and the loader is still busy:
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			// Cancel the playlist loading
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent joins the queue, so a cancel takes effect while
	 * the current job is still running rather than after it. The cancel intent is still queued by
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_FOREGROUND_TASK.equals(action)) {
				cancelled = true;
		    	if (loader != null)
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if (expander != null)
		    		expander.cancel();
			    // Stopping the service also triggers onDestroy, which cancels again if the work is
			    // still running.
			    stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * IntentService Override. Handles action on a separate thread.
     * @param intent The incoming intent with the requested action
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            	// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
            	// turns the age check off.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)) {
                 	Playlist playlist = loadPlaylist(filename, maxAge);
    	            // Cancellation is checked only after loadPlaylist returns and takes priority
    	            // over a loaded playlist.
    	            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
    	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
    	            	broadcastError(filename, null);
    	            } else if (playlist != null)
                		broadcastPlaylistLoaded(filename, playlist);
	            	else
	            		broadcastPlaylistNotLoaded(filename);
            	} else {
            		// A missing or empty filename fails at once with ERROR_LOADING, without
            		// creating a loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist unexpandedPlaylist = null, expandedPlaylist = null;
            	// Expansion starts from the static playlist, so a load or setCurrentPlaylist must
            	// happen first.
            	unexpandedPlaylist = currentPlaylist;
            	if (unexpandedPlaylist != null) {
             		String basePlaylistId = unexpandedPlaylist.id;
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	        		// A null filename passes this test; savePlaylist then rejects it and
	        		// broadcasts ERROR_SAVING.
	        		boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder gets the base id and title, then the metadata is copied
							// over, so the expanded playlist keeps the same id.
							expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
				        		// Resources.getStringArray throws Resources.NotFoundException for
				        		// an unknown id, including the default 0.
				        		String[] files = resources.getStringArray(filesResId);
				        		String[] titles = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expander.author = unexpandedPlaylist.author;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
				        		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			            	}
		            	}
	            	}
	            	// The expander may have been cancelled from onStartCommand while addTracks or
	            	// build ran.
	            	if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	       				broadcastError(null, basePlaylistId);	            		
	            	} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is told first; the broadcast then makes the expanded
	            		// playlist current.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		broadcastPlaylistExpanded(expandedPlaylist);
	            		if (save)
	            			savePlaylist(expandedPlaylist, filename);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, basePlaylistId);
	            	}
            	} else {
            		// With no current playlist, the error carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; a null playlist or filename becomes an
            	// ERROR_SAVING broadcast.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL_FOREGROUND_TASK.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the data is
	 * fresh. Otherwise it returns null and sets NOT_FOUND, STALE or ERROR_LOADING. A cancelled
	 * load leaves the status at LOADING so the caller can set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
    	
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
            	// The time is taken before loading, so age is measured from when the request
            	// started.
            	long currMillis = System.currentTimeMillis();
            	loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			if (!loader.isCancelled())
        				setStatus(PlaylistStatus.ERROR_LOADING);
        		} else {
            		long age = currMillis - loader.timestamp;
                	// Example: maxAge 86,400,000 ms (one day) and a timestamp 25 hours old give
                	// age 90,000,000, which is over the limit, so the result is STALE. A timestamp
                	// in the future gives a negative age and is also stale. A maxAge of 0 or less
                	// skips the check.
                	if (maxAge > 0 && (age < 0 || age > maxAge)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                   		playlist = loader.getPlaylist(this);               	
                   		setStatus(PlaylistStatus.FRESH);
                   		// AudioService is told before the loaded broadcast goes out from
                   		// onHandleIntent.
                   		AudioService.onPlaylistLoaded(playlist);
            		}		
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
	
	/**
	 * Every path except a successful save falls through to ERROR_SAVING. That covers a null
	 * playlist, an empty or null filename, and an IOException.
	 */
	private void savePlaylist (Playlist playlist, String filename) { 
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Reusing the loader field lets a cancel intent mark this save as cancelled; onDestroy
        	// skips it because the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null)
        		return;
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
    		} catch (IOException e) {
	    		e.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been written. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString); 
		}
		return status;
	}

	static boolean isExpanding (ContextWrapper context) {
		boolean expanding = false;
		
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			expanding = true;
		
		return expanding;
	}
	
	/**
	 * Like the other status checks, it reads the last persisted status, which stays as written
	 * after the service stops until the next setStatus.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		boolean loading = false;

		PlaylistStatus status = getStatus(context);
		loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return loading;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		boolean saving = false;

		PlaylistStatus status = getStatus(context);
		saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return saving;
	}

	/**
	 * Passing a max age of 0 makes the load accept a playlist file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio39296_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		loadIntent.putExtra(Audio39296_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0l);
		return loadIntent;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status carries the reason, such as NOT_FOUND or STALE.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * Filename and id are added only when known; receivers use the status extra to tell which job
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);		
	}

	/**
	 * Exposes the prefix shared by the request and broadcast actions, for example so receivers can
	 * build intent filters.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
