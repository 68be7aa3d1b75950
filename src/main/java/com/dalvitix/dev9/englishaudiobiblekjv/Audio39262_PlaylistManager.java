/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent chooses by intent action between
 * loadPlaylist, a builder-based expansion of currentPlaylist, and savePlaylist. Every step records
 * a PlaylistStatus through setStatus, which also writes it to private shared preferences, so
 * getStatus and the is… helpers can read it from any context. A cancel intent is handled in
 * onStartCommand on the main thread, where it sets the cancelled flag and cancels the loader or
 * builder the worker is using. Loaded and expanded playlists become the static currentPlaylist,
 * which later expand and save requests read.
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

/***********************************************
 * Loads, expands and saves playlists in the
 * background and reports progress through
 * local broadcasts.
 ***********************************************/
public class Audio39262_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager."; }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process with the exact action string get them, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extras use a prefix without the service's class name
    public static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. When absent, the load uses one day (1000*60*60*24 = 86,400,000 ms), and a
     * value of 0 or less skips the staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Resource ids of the string arrays that expansion reads; each defaults to 0 when the extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honored only when the filename extra is not empty; see the expand branch of onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the last status under the key STATUS, so it outlives the service
     * and can be read without a service instance.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39262.PlaylistManager";
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides touch them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces it, which is why
     * onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance; it is set when a load or expansion is
     * broadcast and is read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist)     { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist()                  { return currentPlaylist; }
    
    
    public Audio39262_PlaylistManager() {
        super("Audio39262_PlaylistManager");
        
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Must be set before any work runs, since every broadcast helper sends through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is not cancelled while saving, because after savePlaylist playlistFile is the
    	// loader writing the file; loads that are still pending or running are marked CANCELLED.
    	if (status != PlaylistStatus.SAVING &&
    			playlistFile != null &&
    			(playlistFile.isPending() || playlistFile.isRunning()))
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	 
    	if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
    		playlistBuilder.cancel();
    	
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Check for cancel intent
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// Runs on the main thread as soon as the intent arrives, before queued work reaches
    		// onHandleIntent, so the worker sees the flag and the cancel states at its next check.
    		cancelled = true;
    		
    		// Cancel any work in progress
    		if (playlistFile != null) {
    			// Set cancel flag for the playlist loader
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (playlistBuilder != null) {
    			// Set cancel flag for the playlist builder
    			playlistBuilder.cancel();
    		}
    		
    		stopSelf();
    	}

    	// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	
            	// A null or empty name fails at once with ERROR_LOADING; for null, the error
            	// broadcast has no filename extra.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	// Broadcast status
                	broadcastError(filename, null);
                	return;
            	}
            	
            	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            	
            	// Check for cancellation of LOAD or expansion of existing playlist
            	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
            			(playlistBuilder != null && playlistBuilder.isCancelled())) {
            		// Cancellation wins over the load result: even a playlist that was loaded is
            		// dropped, and a CANCELLED_LOADING error is broadcast instead.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast status
                	broadcastError(filename, null);
            		return;
            	}
            	
            	// loadPlaylist returns null for not-found, stale or failed loads, and the
            	// not-loaded broadcast carries the status it set, such as STALE, so receivers can
            	// tell these apart.
            	if (loadedPlaylist != null) {
            		// Broadcast status
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
            	} else {
            		// Broadcast status
                    broadcastPlaylistNotLoaded(filename);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read once into a local, so a concurrent setCurrentPlaylist call cannot swap the
            	// playlist partway through expansion.
            	Playlist existingPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;

                // Check for a missing playlist
                if (existingPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast status
                	broadcastError(null, null);
                	return;
                }
                
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the extra is true and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
                
                // Check to see if this thread was cancelled
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast status
                	broadcastError(null, existingPlaylist.id);
                	return;
                } else {
                    final Resources res = getResources();

                    if (res != null) {
                    	// The new builder keeps the existing id and title plus the fields copied
                    	// below, then appends tracks from the four arrays.
                    	playlistBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // Copy state values from the existing playlist
                            playlistBuilder.description = existingPlaylist.description;
                            playlistBuilder.category = existingPlaylist.category;
                            playlistBuilder.author = existingPlaylist.author;
                            playlistBuilder.imageUrl = existingPlaylist.imageUrl;
                            
                            // Build the expanded playlist
                        	expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Check for cancellation of expansion
            	if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
            		// Checked after build, so a cancel that arrives during addTracks or build
            		// throws away the result.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast status
                	broadcastError(null, existingPlaylist.id);
            		return;
            	}

                if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
                    // AudioService is told before the broadcast, and the broadcast helper then
                    // makes the expanded playlist current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
            		
                    // Broadcast status
                    broadcastPlaylistExpanded(expandedPlaylist);
                    
                    if (saveAfterExpanding) {
                    	// The save runs inside this same worker call, so its SAVED or error
                    	// broadcast comes after the expanded one.
                    	savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast status
                	broadcastError(null, existingPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
		// Stored in the field so onStartCommand and onDestroy can mark it CANCELLED while the load
		// runs.
		playlistFile = new Playlist.PlaylistLoader();
	        
        // Load saved playlist if it exists and is not stale
		if (playlistFile != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();

            	// Load the playlist file
            	playlistFile.load(this, filename);
            	
				// Check for cancellation of LOAD
	        	if (playlistFile.isCancelled()) {
	        		// Cancelled loads leave the status at LOADING.
	        		return playlist;
	        	}

				// Check for errors loading file
            	if (playlistFile.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		return playlist;
            	}
            	
            	// Check for expired file
            	long ageMillis = currentTimeMillis - playlistFile.timestamp;
        		// With the default one-day limit, a file saved 25 hours ago gives ageMillis
        		// 90,000,000 > 86,400,000 and is STALE. A timestamp in the future gives a negative
        		// age and is also STALE. A maxAgeMillisecs of 0, as sent by createLoadIntent,
        		// accepts any age.
        		if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
	        		setStatus(PlaylistStatus.STALE);
	        		return playlist;
        		}
        		
        		// Populate the playlist
				playlist = playlistFile.getPlaylist(this);
        		
        		// FRESH is set only after the playlist has been built from the file.
        		setStatus(PlaylistStatus.FRESH);
        		
        		// Use the loaded playlist as the current one
                AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
        		// Caught before IOException, of which it is a subclass, so a missing file counts
        		// as NOT_FOUND rather than an error; the null result then leads to a not-loaded
        		// broadcast.
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	
		// A null playlist, null filename or empty filename skips saving and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Replaces playlistFile, so a later cancel or onDestroy sees the saving loader;
        	// onDestroy leaves it alone while the status is SAVING.
        	playlistFile = new Playlist.PlaylistLoader(playlist);
        	
        	if (playlistFile == null) {
        		return;
        	}
        	
	        try {
	            // Save the file
	        	playlistFile.save(this, filename);
	        	// SAVED and saved are set only after save returns without an IOException; an
	        	// exception leaves saved false, which leads to the error path.
	        	setStatus(PlaylistStatus.SAVED);
	        	saved = true;
	        	
	            // Broadcast status
	        	Intent localIntent = new Intent();
	            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Name of the saved file
	            if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
	            // Broadcast the status
	            broadcastManager.sendBroadcast(localIntent);
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	        }
		}

		// Save state if not successful
        if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast status
        	broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value; the field copy feeds the status extra of broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
        SharedPreferences savedVals =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (savedVals != null) {
            SharedPreferences.Editor editor = savedVals.edit();
            
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the stored status rather than the field, so it works from other components even when
     * no service instance exists; it returns UNKNOWN when nothing was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences savedVals =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (savedVals != null && savedVals.contains("STATUS"))
        	status = PlaylistStatus.valueOf(savedVals.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING ? true : false);
    }
    
    /**
     * Each helper reads the stored status once, so its answer reflects only the last setStatus
     * call of any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false);
    }
    
    /**
     * Builds an intent that queues a load when passed to startService; with staleness off, any
     * existing file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39262_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Error broadcasts carry the status name so receivers can tell apart, for example,
     * ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING. The filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast status
    	Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Current status, file name and playlist id
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)       localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)     localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcast the status
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sets currentPlaylist before sending, so receivers that call getCurrentPlaylist get the new
     * playlist; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            // Broadcast status
        	Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Make the loaded playlist the current one
            currentPlaylist = playlist;
            if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
            if (playlist != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast the status
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Sent for loads that ended NOT_FOUND, STALE or ERROR_LOADING; the status extra tells which.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Broadcast status
    	Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Current status and file name
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Broadcast the status
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Makes the expansion current before sending; unlike the load broadcast, it carries only the
     * playlist id and no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Broadcast status
        	Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Make the expanded playlist the current one
            currentPlaylist = playlist;
            if (playlist != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast the status
            broadcastManager.sendBroadcast(localIntent);
        }
    }
}
