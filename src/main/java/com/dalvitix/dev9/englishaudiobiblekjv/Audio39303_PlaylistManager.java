/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. The static current playlist ties the steps
 * together: a load or expand replaces it, and expand and save read it instead of taking a playlist
 * from the intent. Every phase records a status through setStatus, which also writes it to shared
 * preferences so other components can poll it with the static status checks. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the in-flight loader or builder
 * without waiting in the queue.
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

public class Audio39303_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; only a successful load or expand replaces
	 * it, and setCurrentPlaylist lets other classes set it directly.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel a load.
	 */
	private volatile Playlist.PlaylistLoader fileStore = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled;
	/**
	 * Mirrored to shared preferences by setStatus, and its name travels in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	private LocalBroadcastManager broadcastManager; 
	
	private static final String ACTION_PREFIX =
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager."; 
	
	private static final String PREFS_NAME =
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String EXTRA_PLAYLIST_ID =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_STATUS =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREFIX =
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public Audio39303_PlaylistManager() {
		super("Audio39303_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The SAVING check leaves a save running, because fileStore is reused as the saving loader
		// and cancelling it could cut a write short.
		if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			// file is being loaded, so cancel it 
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			// playlist is being expanded, so cancel it
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches work already
		// running in onHandleIntent; the intent is still queued by super, where onHandleIntent
		// ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent == null) {
    		return;
    	}
    	
    	String action = intent.getAction();
    	
    	if(ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// With no extra the limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
    		// createLoadIntent passes 0, which turns the age check off.
    		long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
    		Playlist playlist;
    		
    		if(filename == null || "".equals(filename)){
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// load the saved playlist file if it exists
    		playlist = loadPlaylist(filename, maxAgeMilliSecs);
    		
    		// Cancellation is checked only after loadPlaylist returns; a builder left cancelled by
    		// an earlier expand also makes this load count as cancelled.
    		if(
    			cancelled ||
    			(fileStore != null && fileStore.isCancelled()) ||
    			(expander != null && expander.isCancelled())
    		){
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		} else if(playlist == null){
    			Intent resultIntent = new Intent();
    			resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			resultIntent.putExtra(EXTRA_STATUS, status.name());
    			resultIntent.putExtra(EXTRA_FILENAME, filename);
    			this.broadcastManager.sendBroadcast(resultIntent);
    			return;
    		}
    		
    		if(playlist != null){
        		Intent resultIntent = new Intent();
        		resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		currentPlaylist = playlist;
        		resultIntent.putExtra(EXTRA_FILENAME, filename);
        		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			this.broadcastManager.sendBroadcast(resultIntent);
    		}
    	} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// the playlist is not passed in the intent; the current one is expanded
			Playlist source = currentPlaylist;
    		
    		if(source == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		
    		String currentPlaylistId = source.id; 
    		
    		// All four array ids must be supplied: the default 0 is not a valid resource, and
    		// Resources.getStringArray throws Resources.NotFoundException for it.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename passes this check when the flag is set, but savePlaylist then
    		// rejects it with ERROR_SAVING and an error broadcast.
    		boolean saveAfterExpanding = !"".equals(filename) &&
    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		
    		Playlist playlist = null;
    		
    		// check to see if a cancel intent has since been sent
    		if(cancelled){
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, source.id);
    			return;
    		} else {
				Resources r = getResources();
				if(r != null){
					// Assigned to the field before building so a cancel arriving during addTracks
					// or build can reach it; title, id and metadata come from the source, tracks
					// from four parallel resource arrays.
					this.expander = new Playlist.PlaylistBuilder(
	    					source.id, source.title);
					
					if(expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypeResId);
						expander.description = source.description;
						expander.category = source.category;
						expander.author = source.author;
						expander.imageUrl = source.imageUrl;
	    				playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
    		}

    		// Catches a cancel from onStartCommand or onDestroy that arrived while the builder was
    		// running.
    		if(
    			expander != null && expander.isCancelled()
    		) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylistId);
    			return;
    		} else if(playlist != null){
				setStatus(PlaylistStatus.EXPANDED);
				
				// Receives the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
    			
                if(playlist != null){
            		Intent resultIntent = new Intent();
            		resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The current playlist is swapped only after AudioService has seen the
            		// expanded one, as the comment above requires.
            		currentPlaylist = playlist;
            		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			this.broadcastManager.sendBroadcast(resultIntent);
                }

        		// now save playlist
    			if(saveAfterExpanding){
    				savePlaylist(playlist, filename);
				}
			} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, currentPlaylistId);
    			return;
			}
    	} else if(ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
			// the playlist is not passed in the intent; the current one is saved
			Playlist playlist = currentPlaylist; 
    		
			String filename = intent.getStringExtra(EXTRA_FILENAME);
    		
			savePlaylist(playlist, filename);
    	} else if(ACTION_CANCEL.equals(action)) {
    		// no-op: onStartCommand handles this action
    	}
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
    	
		Playlist playlist = null;
    	
		// A fresh loader per call keeps fileStore pointing at the in-flight load so cancel can
		// flag it.
		fileStore = new Playlist.PlaylistLoader();
		
		if(fileStore != null){
			try{
				// take the time before loading for the age check
				long now = System.currentTimeMillis();
				
				fileStore.load(this, filename);

	    		if(
	    			(!fileStore.isCancelled() && !fileStore.hasFailed())
	    		){
	    			// Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
	    			// ms before now is STALE; a timestamp later than now gives a negative age,
	    			// which is also STALE unless the limit is 0 or less.
	    			long age = now - fileStore.timestamp;
			        
					if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)){
						playlist =  fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		    			
						AudioService.onPlaylistLoaded(playlist);
					} else { 
						setStatus(PlaylistStatus.STALE);
			        }
	    		} else if(fileStore.hasFailed()){
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename){
		
		if(
			playlist == null ||
			filename == null ||
			"".equals(filename)
		){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
    	setStatus(PlaylistStatus.SAVING);
    	
		// now create a saving playlist loader
		fileStore = new Playlist.PlaylistLoader(playlist);
		
		if(fileStore == null){
			return;
		}
		
		try{
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(resultIntent);

		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
	/**
	 * commit writes synchronously, so a component calling getStatus right after sees the new
	 * value; the field is set first so broadcasts built afterwards carry it.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that matches no constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;
		
		sharedPreferences =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")){
			status = PlaylistStatus.valueOf(sharedPreferences
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so it works from any component that has a context, not just this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filenameKey) {
    	Intent intent = new Intent(
    			Audio39303_PlaylistManager.ACTION_LOAD,
    			null,
    			context,
    			Audio39303_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filenameKey); 
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // max age  

    	return intent;
    }
    
    /**
     * Receivers must allow for missing extras: the filename and playlist id are added only when
     * non-null, and only the status is always present.
     */
    private void broadcastError(String filenameKey, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        
        if(filenameKey != null){
        	resultIntent.putExtra(EXTRA_FILENAME, filenameKey);
        }

        if(playlistId != null){
        	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
		this.broadcastManager.sendBroadcast(resultIntent);
    }
    
    /**
     * Lets other classes build action strings that match the ones this service checks.
     */
    public static String getActionPrefix(){
    	return ACTION_PREFIX; 
    }
}
