/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from string-array resources, and SAVE writes
 * the current playlist to a file. Results go out as local broadcasts under the action prefix, and
 * failures go through broadcastError with the current status name. Each status change is stored in
 * private shared preferences so that other components can query it through the static helpers. The
 * static currentPlaylist carries the playlist between jobs: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it, so those two need a prior load or a setCurrentPlaylist call.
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

public class Audio39314_PlaylistManager extends IntentService {
	/**
	 * This prefix also names the shared preferences file and starts every broadcast action, so
	 * changing it moves the stored status and breaks existing receivers.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX; senders and receivers
     * must use these exact constants.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;

    /**
     * This is static, so it outlives a single service instance while the process lives, and a
     * later EXPAND or SAVE job can still reach the playlist that LOAD stored.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. playlistFile holds the loader for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only CANCEL sets this, and nothing here clears it, so every later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio39314_PlaylistManager() {
        super("Audio39314_PlaylistManager");
    }
    
	@Override 
	public void onCreate() { 
	    super.onCreate(); 
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// While saving, a running loader is left alone so that a save in progress is not cut off;
    	// a running builder is cancelled in every state.
    	if (status != PlaylistStatus.SAVING) {
    		if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only see it
            // after the running job finishes. stopSelf leads to onDestroy, which repeats the
            // cancellation of pending work.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) {
        			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistBuilder != null) {
            		playlistBuilder.cancel();
            	}
            	stopSelf();
            }
        }
        // The super call still queues every intent, including CANCEL, so onHandleIntent must
        // return early for it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                Playlist pl = null;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra means one day. createLoadIntent passes 0, which turns off the
            	// staleness check in loadPlaylist.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// Must have filename to proceed
            	if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
                pl = loadPlaylist(filename, maxAge);
                // The loader or builder can be marked cancelled from the main thread while the
                // load runs, so this check comes after loading and reports CANCELLED_LOADING
                // without replacing currentPlaylist.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
                	return;
    			}
                if (pl != null) {
                	if (pl != null) {
	    				Intent result = new Intent();
	    		    	result.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
	    		    	result.addCategory(Intent.CATEGORY_DEFAULT);
	    		    	currentPlaylist = pl;
	            		result.putExtra(EXTRA_FILENAME, filename);
	            		result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	            		broadcastManager.sendBroadcast(result);
                	}
                } else {
                	// The receiver gets whatever status loadPlaylist left, such as STALE or
                	// NOT_FOUND, so it can tell an old file from a missing one.
                	Intent result = new Intent();
                	result.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                	result.addCategory(Intent.CATEGORY_DEFAULT);
            		result.putExtra(EXTRA_STATUS, status.name());
            		result.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(result);
                }
            	return;
            }
        
            if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist pl = currentPlaylist;
        		Playlist newPl = null;
            	if (pl == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
        		final String playlistId = pl.id;
            	// All four resource IDs must be supplied, because an absent extra gives 0, and
            	// getStringArray cannot resolve 0.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
	            // A null filename passes this test, but savePlaylist then rejects it and
	            // broadcasts ERROR_SAVING.
	            if (! "".equals(filename)) {
	            	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            }
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, pl.id);
            		return;
	            } else if (pl != null) {
	            	// Must have all playlist resources to proceed
                	final Resources myResources = getResources();
                	if (myResources != null) {
                		// The builder starts with the old playlist's id and title, then copies its
                		// description, category, author and image URL, so only the tracks change.
                		playlistBuilder = new Playlist.PlaylistBuilder(pl.id, pl.title);
		                if (playlistBuilder != null) {
		                	final String[] filenameArray = myResources.getStringArray(filesResId);
		                	final String[] trackTitlesArray = myResources.getStringArray(titlesResId);
		                	final String[] trackDescriptionsArray = myResources.getStringArray(descriptionsResId);
		                	final String[] trackTypeArray = myResources.getStringArray(trackTypesResId);
			                playlistBuilder.description = pl.description;
			                playlistBuilder.category = pl.category;
			                playlistBuilder.author = pl.author;
			                playlistBuilder.imageUrl = pl.imageUrl;
			                // The four arrays are passed in parallel, one entry per track for
			                // file, title, description and type.
			                newPl = playlistBuilder.addTracks(filenameArray, trackTitlesArray, trackDescriptionsArray, trackTypeArray).build();
			    		}
                	}
	            }
            	// The builder may have been cancelled from the main thread during addTracks or
            	// build, so a result produced after that is discarded.
            	if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
    				return;
    			}
                if (newPl != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService receives the expanded playlist.
                	AudioService.onPlaylistExpanded(newPl);
                	if (newPl != null) {
	    				Intent result = new Intent();
	    		    	result.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
	    		    	result.addCategory(Intent.CATEGORY_DEFAULT);
	    		    	currentPlaylist = newPl;
	            		result.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
	            		broadcastManager.sendBroadcast(result);
                	}
                	// Saving after expanding moves the status on from EXPANDED to SAVING and then
                	// to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                		savePlaylist(newPl, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            	return;
            }
        
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist pl = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Must have playlist and filename to proceed
        		savePlaylist(pl, filename);
            	return;
            }
            if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            	return;
            }
        }
    }
	
	/**
	 * Returns a playlist only when the file loads and is fresh; a cancelled, failed, stale,
	 * missing or unreadable file returns null, with the status telling which. The clock is read
	 * before loading, so age counts from the start of the request. For example, with maxAge
	 * 86,400,000 and a file timestamp 90,000,000 ms earlier, fileAge exceeds maxAge and the status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
        	try {
	        	final long currentTime = System.currentTimeMillis();
	            playlistFile.load(this, filename);
	            // A cancel without a failure leaves the status at LOADING, and onHandleIntent's
	            // cancellation check reports it.
	            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
	            	// no playlist created
	            	if (playlistFile.hasFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	            } else {
	            	final long fileAge = currentTime - playlistFile.timestamp;
	                // A negative age means the timestamp lies in the future, which also counts as
	                // stale; a maxAge of 0 or less accepts any age.
	                if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
	                	// Playlist file is stale
	        			setStatus(PlaylistStatus.STALE);
	                } else {
	                	playlist = playlistFile.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			// AudioService receives the playlist here, before onHandleIntent checks
	        			// for cancellation.
	        			AudioService.onPlaylistLoaded(playlist);
	                }
	            }
	        } catch (FileNotFoundException e) {
	        	// no playlist file found
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
	}
	
	/**
	 * Only a successful write broadcasts PLAYLIST_SAVED and returns; every other path falls
	 * through to ERROR_SAVING. The status is set to SAVING before the loader is replaced, so
	 * onDestroy leaves this save running.
	 */
	private void savePlaylist(Playlist pl, String filename) {
    	if ((pl != null) && (filename != null) && (! "".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
	        playlistFile = new Playlist.PlaylistLoader(pl);
	        if (playlistFile != null) {
	        	try {
			    	playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
            		Intent result = new Intent();
            		result.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
                	result.addCategory(Intent.CATEGORY_DEFAULT);
            		result.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(result);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Set playlist status
     */
    private void setStatus(PlaylistStatus status) {
    	// commit writes synchronously, so once setStatus returns the new status can be read
    	// through getStatus.
    	this.status = status;
    	final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Get playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN is returned when nothing has been stored. A stored name that is not a
    	// PlaylistStatus constant would make valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE); 
    	if (preferences != null) {
	    	if (preferences.contains(PREF_STATUS)) {
	        	status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
    	return status;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance and keep reporting the last stored status until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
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
     * The trailing dot lets callers append a suffix such as "broadcast.PLAYLIST_LOADED" to match
     * the actions sent here.
     */
    static public String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio39314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so an explicit load accepts a file of any
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * The status is always attached, while the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent error = new Intent();
    	error.setAction(ACTION_PREFIX + ".broadcast.ERROR");
    	error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
    }

}
