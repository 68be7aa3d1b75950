/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts. The playlist itself is kept in the static currentPlaylist, so it outlives each
 * short-lived service instance. Every state change passes through setStatus, which also stores the
 * status name in SharedPreferences so the static status queries can read it from any context.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the worker and cancels the
 * active loader or builder.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * 
 * Loads a playlist from a file in a separate thread, expands a playlist
 * in a separate thread, and saves a playlist to a file in a separate thread.
 */
public class Audio39288_PlaylistManager extends IntentService {
	/**
	 * Prepended to the action and broadcast names; the extra keys use their own literal prefix
	 * instead.
	 */
	private static final String PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager";
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	/**
	 * Static, so the playlist survives the service stopping itself once its queue is empty; LOAD
	 * and EXPAND replace it and SAVE writes it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status; setStatus also persists it for the static getters, and
	 * the broadcasts read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once set, so while this instance lives any later LOAD reports CANCELLED_LOADING
	 * and any later EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
    /**
     * Sets the current playlist 
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist 
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Creates a new PlaylistManager.
     */
    public Audio39288_PlaylistManager() {
        super("Audio39288_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	// A loader is left alone during SAVING so a save started by savePlaylist is not cut short;
    	// otherwise a pending or running load is marked cancelled through its state field.
    	if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
			    if (playlistLoader.isPending() || playlistLoader.isRunning()) {
			    	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
			}			
		}
    	
    	if (playlistBuilder != null) {
    		if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
    			playlistBuilder.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	// Runs on the main thread as soon as the intent arrives, before IntentService queues it,
    	// so CANCEL takes effect while another intent is still being handled on the worker thread.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			
    			if (playlistLoader != null) {    				
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (playlistBuilder != null) {
    				playlistBuilder.cancel();
    			}

    			// The CANCEL intent is still passed to super and queued; onHandleIntent does
    			// nothing with it.
    			stopSelf();
    		}    		
    	}    	
         
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Loads, builds, or saves the playlist.
     * 
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);    
                // A missing extra means a one-day limit; createLoadIntent passes 0, which
                // loadPlaylist treats as no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                	// Checked before the null result because a cancelled load also returns null;
                	// loadPlaylist leaves the status at LOADING on cancel, so it is set here.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    		(playlistBuilder != null && playlistBuilder.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (loadedPlaylist == null) {
            			final Intent notLoadedBroadcast = new Intent();
            			notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                		localBroadcastManager.sendBroadcast(notLoadedBroadcast);                		
                	} else if (loadedPlaylist != null) {
            			final Intent loadedBroadcast = new Intent();
            			loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            			loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Set before broadcasting so receivers calling getCurrentPlaylist get the
                		// new playlist.
                		currentPlaylist = loadedPlaylist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                		localBroadcastManager.sendBroadcast(loadedBroadcast);                		
                	}
                } else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);                	
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);            	
                    	
            	if (currentPlaylist != null) {       
            		// Captured for the error broadcasts below, which report the id of the playlist
            		// being expanded.
            		final String playlistId = currentPlaylist.id;
            		Playlist expandedPlaylist = null;
    					               	    				
            		// All four ids default to 0 when absent; getStringArray throws
            		// Resources.NotFoundException for an id with no array, so callers must pass
            		// real array resources.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);    
            		// Saving is skipped here only for an empty filename; a null filename still
            		// reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
            		final boolean save = ("".equals(filename)) ? 
            				false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Because cancelled is volatile and set on the main thread, a CANCEL that
                    // arrived before this point stops the expansion before any builder is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);                    	
                        return;
                    } else if (currentPlaylist != null){ 
                    	final Resources res = getResources();
                    	
                    	if (res != null) {
		                	// Keeps the id and title; description, category, author and image URL
		                	// are copied below, and the tracks come from the four arrays.
		                	playlistBuilder = new Playlist.PlaylistBuilder(
		                			currentPlaylist.id, currentPlaylist.title);
	                    	
		                	if (playlistBuilder != null) {		                	
			                	final String[] fileIds = res.getStringArray(filesResId);
			                	final String[] titles = res.getStringArray(titlesResId);
			                	final String[] descriptions = res.getStringArray(descriptionsResId);
			                	final String[] trackTypes = res.getStringArray(trackTypesResId);
			                	
			                	playlistBuilder.description = currentPlaylist.description;
			                	playlistBuilder.category = currentPlaylist.category;
			                	playlistBuilder.author = currentPlaylist.author;
			                	playlistBuilder.imageUrl = currentPlaylist.imageUrl;
			                	
                                // The builder may be cancelled from the main thread while this
                                // runs, which is checked after this block.
                                expandedPlaylist = 
                        				playlistBuilder.addTracks(fileIds, titles, descriptions, trackTypes).build();		                	
		                	}
                    	}
                    }
                    
            		// Cancellation is checked before the result, so a builder cancelled mid-build
            		// is reported as CANCELLED_EXPANDING even if build() returned a playlist.
            		if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);                    	                		
            		} else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                		// Called before currentPlaylist is replaced; AudioService receives the
                		// expanded playlist.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                		if (expandedPlaylist != null) {
	            			final Intent expandedBroadcast = new Intent();
	            			expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            			expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = expandedPlaylist;
	                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                		localBroadcastManager.sendBroadcast(expandedBroadcast);
                		}
                		
                		// Saving happens after the EXPANDED broadcast, so the status moves on to
                		// SAVING and then to SAVED or ERROR_SAVING.
                		if (save) {
                			savePlaylist(expandedPlaylist, filename);
                		}
                	} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);                    	                		
                	}
            	} else {
                    // Nothing can be expanded without a current playlist, so no id goes into the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);                    	                		
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);            	

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);            	
            	
        		// Saves the static playlist; a null playlist or a missing filename ends as
        		// ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand().
            }
        }
    }
    
    /**
     * Returns the playlist only when the file loads, is not cancelled and is within maxAgeMillis.
     * Every other path returns null after setting a status, except cancellation, which sets none.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist loadedPlaylist = null;
    	// Stored in the field so onStartCommand and onDestroy can cancel this load from the main
    	// thread.
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader != null) {    		 
	    	try {
	    		// Taken before the load, so a slow read does not add to the age.
	    		final long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		
	    		// On cancel no status is set here, so it stays as the caller left it; a failure sets
	    		// ERROR_LOADING.
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		    		final long age = now - playlistLoader.timestamp;
	    				    		
		    		// A timestamp in the future gives a negative age and also counts as stale.
		    		// With maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now,
		    		// the age exceeds the limit and the result is STALE; with 0 the check is
		    		// skipped.
		    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		    	        setStatus(PlaylistStatus.STALE);				    			
		    		} else {	    					    		
		    			loadedPlaylist = playlistLoader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told before onHandleIntent sends the LOADED broadcast.
		    			AudioService.onPlaylistLoaded(loadedPlaylist);
		    		}
	    		} else if (!playlistLoader.isCancelled()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException ex) {			    		
		        setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException ex) {			    		
		    	ex.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	
    	return loadedPlaylist;
    }
    
    /**
     * On success it sends BROADCAST_PLAYLIST_SAVED and returns early; invalid arguments and an
     * IOException both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);  
            // Replaces any earlier loader in the field; since the status is SAVING, onDestroy
            // leaves this one running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader == null) {
            	return;
            }
            
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				// Skips the error path below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}	    		    				
		} 
		
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value) {
    	// The field is written first, then the preference that getStatus reads.
    	status = value;

    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
	    		prefsEditor.putString(PREF_STATUS, value.name());
	    		// commit() writes synchronously, so a getStatus call made after this returns sees
	    		// the new value.
	    		prefsEditor.commit();
    		}
    	}
    }

    //----------------------------------------------------------------------------------
    /**
     * Gets the playlist's current status.
     * 
     * @param context The context to use when retrieving the status.
     * @return The status of the playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// With no stored value, for example before any intent has been handled, the result is
    	// UNKNOWN.
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
	        // setStatus stores value.name(), so valueOf matches a constant; any other stored
	        // string would make valueOf throw IllegalArgumentException.
	        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    
    /**
     * Gets whether the playlist is currently expanding.
     * 
     * @param context The context to use when retrieving the status.
     * @return Whether the playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
    	boolean isExpanding = false;
    	PlaylistStatus status = getStatus(context);
    	
        if (status == PlaylistStatus.EXPANDING) {
        	isExpanding = true;
		}    	
    	
    	return isExpanding;
    }
    
    
    /**
     * Gets whether the playlist is currently loading or expanding.
     * 
     * @param context The context to use when retrieving the status.
     * @return Whether the playlist is currently being loaded from a file or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	boolean isLoadingOrExpanding = false;
    	PlaylistStatus status = getStatus(context);
    	
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
        	isLoadingOrExpanding = true;
		}    	
    	
    	return isLoadingOrExpanding;
    }
    
    
    /**
     * Gets whether the playlist is currently saving or expanding.
     * 
     * @param context The context to use when retrieving the status.
     * @return Whether the playlist is currently being saved to a file or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	boolean isSavingOrExpanding = false;
    	PlaylistStatus status = getStatus(context);
    	
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
        	isSavingOrExpanding = true;
		}    	
    	
    	return isSavingOrExpanding;
    }
    
    
    
    
    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * not null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
		localBroadcastManager.sendBroadcast(intent);                               
    }
    

    /**
     * Private, so LOAD intents are built through createLoadIntent.
     */
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Lets other code build or match the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file of any age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}    
}
