/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes its PlaylistStatus to a
 * volatile field and to SharedPreferences, so getStatus and the isExpanding-style helpers can read
 * the last status from any component. EXPAND and SAVE act on the static currentPlaylist, so
 * setCurrentPlaylist must be called before sending them; a successful load or expand then replaces
 * it. CANCEL is handled on the main thread in onStartCommand, which sets the cancelled flag and
 * cancels the loader or builder that the worker thread is still using.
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

public class Audio39281_PlaylistManager extends IntentService {
	
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here sets it back to false, so every later LOAD or EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the last value passed to setStatus. broadcastError and broadcastPlaylistNotLoaded read
     * it, so each path calls setStatus before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields, not locals, so onStartCommand and onDestroy can reach the work in progress
     * from another thread and cancel it.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it is shared by every instance of the service and outlives any one of them.
     */
    private static Playlist currentPlaylist;
    
    /* Intent-related constants */
    public static String getActionPrefix() { return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39281.PlaylistManager."; }
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    
    /**
     * These keys are used both in request intents and in the outgoing broadcasts, which carry
     * FILENAME, STATUS and PLAYLIST_ID.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";


    /**
     * The string names the IntentService worker thread.
     */
    public Audio39281_PlaylistManager() {
        super("Audio39281_PlaylistManager");
    }
    
    /**
     * method that needs to be called to let the service know what playlist operations (e.g. expand)
     * to perform on
     */
    static void setCurrentPlaylist(Playlist p) {
    	// If this is null, EXPAND ends with ERROR_EXPANDING and no ids, and SAVE ends with
    	// ERROR_SAVING.
    	currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast helper can
        // rely on this field being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	/* Cancel the loader unless it is saving, because you do not want to end up with a
    	 * truncated file. The builder is always cancelled */
    	if (status != PlaylistStatus.SAVING && (loader != null) && (loader.isPending() || loader.isRunning()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (builder != null && (builder.isPending() || builder.isRunning()))
    		builder.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            // onStartCommand runs on the main thread while onHandleIntent may still be busy.
            // Handling CANCEL here lets it reach the running operation instead of waiting in the
            // queue behind it.
            if (ACTION_CANCEL.equals(i.getAction())) {
            	cancelled = true;
            	
            	/* Cancel the loader and/or builder if it exists, then stop the service */
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	
            	if (builder != null)
            		builder.cancel();
            	
            	// The intent is still passed to super below, so it is queued as well.
            	// onHandleIntent then does nothing with it.
            	this.stopSelf();
            }
        }
        
        /* Call the superclass to make sure the IntentService code still runs */
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent i) {
    	if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	final String filename = i.getStringExtra(EXTRA_FILENAME);
            	// A missing extra gives one day. createLoadIntent always sends 0, which turns the
            	// age check in loadPlaylist off.
            	final long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	// A null or empty name fails at once with ERROR_LOADING. broadcastError leaves out
            	// a null filename.
            	if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
            	} else {
            		final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// Cancellation is checked before the result, so a playlist that loaded fully
            		// is still dropped if a cancel arrived during the load.
            		if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
            		} else {
	            		// A null result carries whatever status loadPlaylist left: STALE,
	            		// NOT_FOUND or ERROR_LOADING.
	            		if (p != null)
	        				broadcastPlaylistLoaded(filename, p);
	            		else
	            			broadcastPlaylistNotLoaded(status, filename);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {       	
            	setStatus(PlaylistStatus.EXPANDING);
            	// Copies the static field once, so a call to setCurrentPlaylist during the expand
            	// does not change the source halfway through.
            	final Playlist source = currentPlaylist;
            	if (source != null) {
            		final String playlistId = source.id;
                	// A missing extra defaults to 0. Each of the four ids is passed to
                	// getStringArray below.
                	final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId =  i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = i.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test. savePlaylist then rejects it and reports
                	// ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist expandedPlaylist = null;
                	
	                // Returns before any builder is made, so there is nothing to cancel.
	                if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, source.id);
		            	return;
	                } else if (source != null) {
	                	final Resources res = getResources();
	                	
	                	if (res != null) {
		                	// Stored in the field before the slow addTracks and build steps, so
		                	// that a cancel arriving meanwhile reaches this builder.
		                	this.builder = new Playlist.PlaylistBuilder(source.id, source.title);
		                	if (this.builder != null) {
			                	final String[] filesArray = res.getStringArray(filesResId);
			                	final String[] titlesArray = res.getStringArray(titlesResId);
			                	final String[] descriptionsArray = res.getStringArray(descriptionsResId);
			                	final String[] trackTypesArray = res.getStringArray(trackTypesResId);
			                	
			                	/* The settings are carried over from the source playlist */
			                	this.builder.description = source.description;
			                	this.builder.category = source.category;
			                	this.builder.author = source.author;
			                	this.builder.imageUrl = source.imageUrl;
			                	expandedPlaylist = this.builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		                	}
	                	} else {
	                		expandedPlaylist = null;
	                	}
	                }
                
	                // The builder's cancellation wins over its result, so a playlist built after a
	                // cancel is reported as CANCELLED_EXPANDING and is not stored.
	                if (this.builder != null && this.builder.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId); 
	                } else if (expandedPlaylist != null) {
	                	// The status is set before AudioService and the broadcast receivers hear
	                	// of the result, so any of them that calls getStatus sees EXPANDED.
	                	setStatus(PlaylistStatus.EXPANDED); 
	                	// AudioService gets the expanded playlist here. It also becomes
	                	// currentPlaylist inside broadcastPlaylistExpanded.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	if (expandedPlaylist != null)
	                		broadcastPlaylistExpanded(expandedPlaylist);
	                	
	                	// Saving comes after the EXPANDED broadcast. It moves the status on to
	                	// SAVING, then to SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding)
	                		savePlaylist(expandedPlaylist, filename);
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} else {
                	// There is no current playlist, so the error broadcast carries neither a
                	// filename nor a playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist handles a null playlist, turning it into ERROR_SAVING.
            	Playlist p = currentPlaylist;	
            	
            	final String filename = i.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	/* Nothing to do here: cancelling is handled in onStartCommand() */         		
            }
        }
    }
    
    /**
     * Returns the playlist only when the load finished, was not cancelled, did not fail and passed
     * the age check. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in
     * status. After a cancel with no failure, status stays LOADING and the caller replaces it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;
        
		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	    	try {
	    		// The clock is read before the slow load, so the age is measured from when the
	    		// request started.
	    		final long currentTimeMillisecs = System.currentTimeMillis();
	    		
	    		/* Note that as the first time-consuming step in doing the load, this call can
	    		 * get cancelled */
		    	loader.load(this, filename);
		    	
		    	/* Check to see if the loader has become invalid, e.g. by being cancelled */
		    	if (loader.isCancelled() || loader.hasFailed()) {
		    		/* The loader has become invalid. Leave result null */
		    		if (loader.hasFailed())
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    	} else {
		    		// For example, a timestamp 30 minutes old gives fileAge 1,800,000 ms. That is
		    		// fresh under the one-day default and stale with a 600,000 ms limit. A
		    		// timestamp in the future gives a negative age, which also counts as stale.
		    		// With maxAgeMillisecs 0 the check is skipped.
		    		final long fileAge = currentTimeMillisecs - loader.timestamp;
			    	if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
			    		setStatus(PlaylistStatus.STALE);
			    	else {
			    		result = loader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService gets the playlist before the caller sends
			    		// BROADCAST_PLAYLIST_LOADED.
			    		AudioService.onPlaylistLoaded(result);
			    	}
		    	}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
	    
	    return result;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
     * throws IOException, it falls through to ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// This replaces the loader field. With status at SAVING, onDestroy leaves this loader
	    	// running, so the save is not cut short.
	    	loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	    		// Returning here skips the error path below.
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Every call here comes from onHandleIntent, so commit() blocks only the worker thread.
     * Because commit() is synchronous, a getStatus call elsewhere sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;

    	/* Update the current status in the preferences */
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39281.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
        		editor.putString("STATUS", s.name());
        		editor.commit();
	        }
        }
    }

    /**
     * Returns the last status stored in the preferences by the Manager service
     */
    static PlaylistStatus getStatus(ContextWrapper context) {    	
    	// Stays UNKNOWN until setStatus has stored a value at least once.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39281.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	        
        return result;
    }
    
    /**
     * This can be used to stop duplication of effort when a playlist needs to be expanded and no other
     * process (e.g. saving a playlist) needs to be done
     */
    static boolean isExpanding(ContextWrapper context) {    	
    	// Reads the stored value, so it reports the last status written whether or not the service
    	// is still running.
    	boolean result = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			result = true;
	        
        return result;
    }
    
    /**
     * This can be used to stop duplication of effort when a playlist needs to be loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {    	
    	boolean result = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;
	        
        return result;
    }
    
    /**
     * This can be used to stop duplication of effort when a playlist needs to be saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {    	
    	boolean result = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;
	        
        return result;
    }
    
    /**
     * Helper factory method that can be used to build an asynchronous Intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
    	/* Make sure maxAgeMillisecs is 0 so we force the playlist to get loaded */
        Intent result = new Intent(ACTION_LOAD, null, context, Audio39281_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Only a positive maxAgeMillisecs enables the STALE check in loadPlaylist, so 0 makes any
        // readable file load.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Set here so that later EXPAND and SAVE requests act on the playlist just loaded. The
        // caller only gets here with a non-null p.
        currentPlaylist = p;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
    	
        localBroadcastManager.sendBroadcast(i);
    }
    
    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, which receivers can turn back with
        // PlaylistStatus.valueOf.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
    	
        localBroadcastManager.sendBroadcast(i);
    }
    
    private void broadcastPlaylistExpanded(Playlist p) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes the source for a later SAVE or EXPAND.
        currentPlaylist = p;
        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
    	
        localBroadcastManager.sendBroadcast(i);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
    	
        localBroadcastManager.sendBroadcast(i);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the caller must call setStatus first. The filename and id
        // extras are added only when they are not null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
        localBroadcastManager.sendBroadcast(i);
    }
}
