/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on at once in onStartCommand on the main thread, through a volatile
 * flag and the current loader and builder. Loading reads a saved playlist and checks its age,
 * expanding rebuilds the current playlist from four string-array resources through
 * PlaylistBuilder, and saving writes a playlist through PlaylistLoader. Results go into the static
 * currentPlaylist, each status is written to a private SharedPreferences file that the static
 * getStatus helpers read, and outcomes go out as local broadcasts.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistBuilder;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39301_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name, and onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so the worker thread sees the write made by onStartCommand on the main thread; it
	 * is read after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; it is replaced only by a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and each save, and kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Replaced by each expand; kept in a field for the same cross-thread cancelling as the loader.
	 */
	private volatile PlaylistBuilder builder;
	
	static void setCurrentPlaylist(Playlist playlist) {
		 Audio39301_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	public Audio39301_PlaylistManager() {
		super("Audio39301_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it stays inside the app's
		// process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save's loader, so this check lets the save
		// finish; the builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (builder != null && (builder.isRunning() || builder.isPending())) builder.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled instead of waiting its turn; the cancel intent is
		// still passed to super like any other.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				
				// Both are marked even if idle; the worker thread checks their cancelled flags
				// once loading or expanding returns.
				if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null) builder.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0, which
				// loadPlaylist treats as no limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLIS);
				
				// A null or empty name skips the loader and is reported as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation wins over any result: even a loaded playlist is dropped, and an
					// error broadcast with CANCELLED_LOADING goes out instead.
					if (cancelRequested 
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {					
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before sending, so any receiver that reads
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								localBroadcastManager.sendBroadcast(broadcastIntent);						
							}							
						} else {
							// Reached when loadPlaylist returns null; the status extra tells
							// receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(broadcastIntent);							
						}						
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}				
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist builtPlaylist = null;								
				// Snapshot of the static field, so a later setCurrentPlaylist does not change the
				// playlist in the middle of expanding it.
				final Playlist workingPlaylist = currentPlaylist;
				
				if (workingPlaylist != null) {
					String playlistId = workingPlaylist.id;
					
					// Each id defaults to 0 and must name a string-array resource; all four arrays
					// are handed to addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name still reads the flag, and savePlaylist then reports
					// ERROR_SAVING; an empty name turns saving off.
					if (!"".equals(fileName)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					// A cancel that has already arrived stops here, before any resources are read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						return;
					} else
					if (workingPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder gets the working playlist's id and title, and below its
							// description, category, author and image URL, along with the tracks
							// from the arrays.
							builder = new PlaylistBuilder(workingPlaylist.id, workingPlaylist.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);							
								
								builder.description = workingPlaylist.description;
								builder.category = workingPlaylist.category;
								builder.author = workingPlaylist.author;
								builder.imageUrl = workingPlaylist.imageUrl;
								builtPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
					// if a playlist came back.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					if (builtPlaylist != null) {
						// Order here: status becomes EXPANDED and AudioService is told, then
						// currentPlaylist is replaced and the broadcast sent, and a save comes
						// last, moving the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the expanded playlist.
						AudioService.onPlaylistExpanded(builtPlaylist);
						
						if (builtPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = builtPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) savePlaylist(builtPlaylist, fileName);
					} else {
						// A null builtPlaylist, for example when getResources returned null, ends
						// as ERROR_EXPANDING with the old playlist's id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist, so neither an id nor a file name is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist workingPlaylist = currentPlaylist;				
				final String fileNameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
												
				savePlaylist(workingPlaylist, fileNameToSaveAs);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file's
	 * timestamp is within maxAgeMillis of now. Every other outcome returns null and leaves the
	 * reason in status; on a cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// playlist's age.
				final long nowMillis = System.currentTimeMillis();
							
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillis = nowMillis - loader.timestamp;
					// With the default one-day limit, a timestamp 30 hours old gives an age of
					// 108,000,000 ms, which is above 86,400,000, so the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE, and a
					// maxAgeMillis of 0 accepts any age.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a fresh playlist, and before the caller
						// checks for cancellation.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		
		return loadedPlaylist;
	}
	
	/**
	 * On success this sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * name, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String fileNameToSaveAs) {
		PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;
		
		if (playlistToSave != null && fileNameToSaveAs != null && !"".equals(fileNameToSaveAs)) {		
			setStatus(PlaylistStatus.SAVING);
			
			// Putting the save's loader in the field is what lets onDestroy's SAVING check find
			// it.
			loader = new PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, fileNameToSaveAs);
					
					saveStatus = PlaylistStatus.SAVED;
					setStatus(saveStatus);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileNameToSaveAs);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();				
				}
			}
		}
		
		setStatus(saveStatus);
		broadcastError(fileNameToSaveAs, null);
	}
	
	/**
	 * commit() writes synchronously, so the status is stored before the next step, and getStatus
	 * in other components sees it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field serves this instance; the stored preference serves getStatus callers that have
		// no reference to the service.
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only the stored value, so it reports the last status written by any run, even one
	 * whose service is destroyed; it returns UNKNOWN until the first setStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
			stat = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return stat;		
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a load started this way accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39301_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed; the file name and
	 * playlist id are added only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private static final long SECOND_MILLIS = 1000;
	private static final long MINUTE_MILLIS = SECOND_MILLIS * 60;
	private static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
	/**
	 * 86,400,000 ms, the default maximum playlist age for a load.
	 */
	private static final long DAY_MILLIS = HOUR_MILLIS * 24;
	
	private static final String SHARED_PREFERENCES_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Actions and broadcasts share getActionPrefix(), so senders and receivers must build the same
	 * strings from it.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
		
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static public String getActionPrefix() {
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.";
	}
}
