/*
 * Runs playlist loading, expansion and saving as an IntentService: LOAD, EXPAND and SAVE intents
 * are handled one at a time on a worker thread by onHandleIntent, while CANCEL is caught first in
 * onStartCommand so it can reach the loader or builder of work already in progress. EXPAND and
 * SAVE read the static currentPlaylist, which each successful load or expansion replaces. Each
 * status change goes through setStatus, which also writes it to private SharedPreferences for the
 * static query helpers, and each outcome is sent as a local broadcast.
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

public class Audio39309_PlaylistManager extends IntentService {
	/**
	 * Latest status written by setStatus; onDestroy reads it to spare a save from cancellation,
	 * and the NOT_LOADED and error broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so in this service instance every later LOAD or EXPAND after a CANCEL
	 * ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Loader of the most recent load or save, replaced by loadPlaylist and savePlaylist and
	 * reached from onStartCommand and onDestroy so their state can be set to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Builder of the most recent expansion, kept in a field so cancel requests can reach it while
	 * it is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static so it outlives a service instance; it is the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the "STATUS" key.
	 */
	static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39309.PlaylistManager";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";		
	
	/**
	 * Names the file to load, the file to save to, and is echoed back in the loaded, saved and
	 * error broadcasts.
	 */
	static final String EXTRA_FILENAME = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	
	/**
	 * A value of zero or less turns off the age check; when absent, LOAD uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each of these four names a string-array resource id; a missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
		
	public Audio39309_PlaylistManager() {
		super("Audio39309_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent, so every broadcast method
        // can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * The loader is only cancelled when the status is not SAVING, so a save in progress completes;
	 * a builder still pending or running is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		/* cancel a load that is still in progress */
		if (status != PlaylistStatus.SAVING &&
			storage != null && 
			(storage.isPending() || storage.isRunning())) {
			
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the cancel flag and states
		// are set while the worker thread may still be busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			
				if (expander != null) {
					expander.cancel();
				}
				
				// Asks the service to stop; onDestroy then cancels whatever is still pending or
				// running.
				stopSelf();
			}			
		}
		
		// CANCEL is still passed on and queued, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {			
		Playlist loadedPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* defaults to one day */
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING through an
				// error broadcast.
				if (filename != null && ! "".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					/* abort if cancelled while loading */
					if (cancelled ||
						(storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						
						// The error broadcast carries CANCELLED_LOADING as its status, so
						// receivers can tell a cancel from a failure.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {	
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced before the broadcast is sent, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra says why nothing was loaded: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static is copied to a local so a concurrent setCurrentPlaylist cannot change
				// the source during the build; with no current playlist, expansion fails at once
				// with ERROR_EXPANDING.
				final Playlist playlistSource = currentPlaylist;
				if (playlistSource == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String errorPlaylistName = playlistSource.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				Playlist expandedPlaylist = null;
				
				boolean save = false;
				// A null filename also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (! "".equals(saveFilename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				/* if cancellation was requested */
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistSource.id);
					return;
				
				} else if (playlistSource != null) {
					Resources res = getResources();
					if (res != null) {		
						// Stored in the field before building so a CANCEL arriving mid-build can
						// call cancel on it.
						expander = new Playlist.PlaylistBuilder(playlistSource.id, playlistSource.title);
						if (expander != null) {
							// getStringArray throws Resources.NotFoundException for an id that
							// names no array, including the default 0, and nothing here catches
							// it.
							String[] filesArray = res.getStringArray(filesResId);							
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							
							//	copy playlist attributes
							expander.description = playlistSource.description;
							expander.author = playlistSource.author;
							expander.category = playlistSource.category;
							expander.imageUrl = playlistSource.imageUrl;
							
							// addTracks returns the builder, so build can be chained onto it.
							expandedPlaylist = expander.addTracks(
									filesArray, 
									titlesArray, 
									descriptionsArray, 
									trackTypesArray).build();
						}
					}
				}
				
				/* if the builder was cancelled while expanding */
				if (expander != null && expander.isCancelled()) {
					// A builder cancelled during addTracks or build leaves currentPlaylist
					// unchanged and reports CANCELLED_EXPANDING.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistSource.id);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told of the new playlist before currentPlaylist is replaced
					// and before the EXPANDED broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
						
					if (expandedPlaylist != null) {							
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}						
					// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
						
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, errorPlaylistName);		
				}			
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist so onDestroy sees SAVING early and leaves
				// the loader alone.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, saveFilename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				/* handled in onStartCommand */
			}
		}
		
		return;
	}

	/**
	 * Returns the stored playlist only when it is fresh; otherwise returns null, leaving status
	 * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel, which the caller detects
	 * through storage.isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return loadedPlaylist;
		}
		try {					
			// Taken before the load so the time spent reading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			
			storage.load(this, filename);
			
			/* stop if loading was cancelled or failed */
			if (storage.isCancelled() || storage.hasFailed()) {
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			}
			
			// Example: with maxAgeMillisecs 86,400,000 (one day), a timestamp 90,000,000 ms before
			// now gives an age above the limit, so the result is STALE; a timestamp later than now
			// gives a negative age, which is STALE too.
			long ageMillisecs = now - storage.timestamp;
			
			/* if is playlist too old */
			if (maxAgeMillisecs > 0 && 
				(ageMillisecs < 0 || 
				ageMillisecs > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
			} else {
				loadedPlaylist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Called on the worker thread, before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,
							  String filename) 
	{
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			/* if error */			
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			
			try {					
				storage.save(this, filename);				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				
				// Returning here skips the error report that follows the if-else.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	

	/**
	 * commit writes synchronously, so once this returns, getStatus in another component reads the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * Reads the persisted value, not the field, so it works without a service instance and returns
	 * UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}	
	
	/**
	 * This helper and the two below compare the persisted status, which remains after the service
	 * stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper); 
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}

		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}
	
	/**
	 * Builds an explicit LOAD intent addressed to this service class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = 
				new Intent(Audio39309_PlaylistManager.ACTION_LOAD, null, 
						   context, Audio39309_PlaylistManager.class);
		intent.putExtra(Audio39309_PlaylistManager.EXTRA_FILENAME, filename);
		
		/* a max age of 0 disables the age check */
		intent.putExtra(Audio39309_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The status extra is read from the field, so callers set the status first; null filename or
	 * id arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
