/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts while also writing a status name to
 * private SharedPreferences, which the static status helpers read back. A load reads a file
 * through a PlaylistLoader and accepts it only if it is fresh enough; an expand builds a new
 * playlist from the static current playlist plus four string-array resources and may then save it;
 * a save writes the current playlist. The static current playlist links these steps, so expand and
 * save need an earlier load, expand or setCurrentPlaylist to have set it. Cancel intents are
 * handled in onStartCommand on the main thread, which sets the volatile fields that onHandleIntent
 * checks after each long step.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistBuilder;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a {@link Playlist} off the UI thread.
 */
public class Audio39266_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; a successful load or expand replaces it, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;

	/** Status of the Playlist operation, persisted to SharedPreferences and Broadcasted. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The loader used for the current load or save. */
	private volatile PlaylistLoader playlistFile;
	/**
	 * The builder for the current expand, kept in a field so onStartCommand and onDestroy can
	 * cancel it from the main thread while building runs.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a cancel intent and never reset in this class, so once set, every later load and
	 * expand handled by this instance ends on its cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every result and error is sent through it, so broadcasts stay within
	 * the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio39266_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio39266_PlaylistManager");
	}

	/**
	 * Lets a caller provide the base playlist for a later expand or save without loading a file.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// If we're not in the middle of saving, cancel any loader.
		if (status != PlaylistStatus.SAVING 
				&& playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			// The state is set directly; the checks after the load in loadPlaylist and
			// onHandleIntent test isCancelled().
			playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel any builder.
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called when starting a service process.
	 * A cancel request is handled here right away, before any queued intents:
	 * it marks the manager as cancelled, cancels any loader or builder and 
	 * calls {@link #stopSelf()}.
	 */
	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while onHandleIntent is busy with an earlier intent.
		boolean isCancelRequest = false;
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				isCancelRequest = true;
				cancelled = true;
			}

			if (isCancelRequest) {
				if (playlistFile != null) {
					playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, but when it later reaches onHandleIntent, its
		// branch there does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// On success this broadcasts PLAYLIST_LOADED, on a null result PLAYLIST_NOT_LOADED,
			// and on a missing filename or a cancel an ERROR broadcast.
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				String playlistFilename;
				long maxAgeMillis;

				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is one day; createLoadIntent sends 0, which turns
				// the age check in loadPlaylist off.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					String sourceUrl = null;
					broadcastError(playlistFilename, sourceUrl);
					return;
				}
				
				// loadPlaylist sets the status itself for every outcome except a cancel, which
				// leaves it at LOADING until the next step.
				playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// Could have been a request to cancel while we were loading.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					// Any playlist loadPlaylist returned is discarded here and currentPlaylist is
					// left unchanged. A builder left cancelled by an earlier expand also leads
					// here, because the field is not cleared.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					String sourceUrl = null;
					broadcastError(playlistFilename, sourceUrl);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(CATEGORY);
						// currentPlaylist is replaced before the broadcast, so receivers can read
						// it through getCurrentPlaylist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistLoadedIntent.addCategory(CATEGORY);
					// Carries the status loadPlaylist left, such as STALE for a file older than
					// the max age or NOT_FOUND for a missing file.
					playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist builtPlaylist = null;
				Playlist baseplaylist;
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String saveAfterExpandingFilename;
				boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);
				saveAfterExpanding = false;
				// The base is the static current playlist; without one, the expand fails with no
				// filename or id in the error broadcast.
				baseplaylist = currentPlaylist;
				if (baseplaylist != null) {
					playlistId = baseplaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// The save needs the flag to be true and the filename not to be empty; a null
					// filename still passes this test, but then savePlaylist rejects it and
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Check to see if we already received a cancel request.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseplaylist.id);
					return;
				} else if (baseplaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is stored in the field before building starts, so a cancel
						// intent can reach it during addTracks and build.
						playlistBuilder = new PlaylistBuilder(baseplaylist.id, baseplaylist.title);
						PlaylistBuilder builder = playlistBuilder;
						if (builder != null) {
							// The four arrays come from the resource ids in the intent and are
							// passed to addTracks in this order.
							String[] audioFiles = resources.getStringArray(filesResId);
							String[] audioTitles = resources.getStringArray(titlesResId);
							String[] audioDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Only the metadata is copied from the base playlist; id and title go
							// to the constructor, and the tracks come only from the resources.
							builder.category = baseplaylist.category;
							builder.description = baseplaylist.description;
							builder.author = baseplaylist.author;
							builder.imageUrl = baseplaylist.imageUrl;
							builtPlaylist = builder
											.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes)
											.build();
						}
					}
				}

				// Check to see if we received a cancel request during building.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					// Any playlist that was built is dropped, and currentPlaylist keeps the base
					// playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (builtPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the built playlist before currentPlaylist is
					// switched to it below.
					AudioService.onPlaylistExpanded(builtPlaylist);
					// Broadcast that a new playlist has been created. 
					// Other threads will have to listen and load it when 
					// available.
					if (builtPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(CATEGORY);
						currentPlaylist = builtPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
					// EXPANDED is not the final status stored.
					if (saveAfterExpanding) {
						savePlaylist(builtPlaylist, saveAfterExpandingFilename);
					}
				} else {
					// Reached when getResources() returns null or build() returns null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				Playlist playlist;
				String playlistFilename;

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends as ERROR_SAVING.
				playlist = currentPlaylist;
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * =======================================================================================================
	 * State Management
	 * =======================================================================================================
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// The playlist is returned only when the file loads and is fresh. Every other outcome
		// returns null. A cancel leaves the status as it was.
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		playlistFile = new PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}
		
		try {
			// The time is read before the load, so the time spent loading does not count toward
			// the file's age.
			long millisecsNow = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Example: now = 100000 and timestamp = 40000 give an age of 60000 ms, which is fresh
			// under the one-day default; a timestamp in the future gives a negative age, which
			// counts as stale. A maxAgeMillis of 0 or less skips the check.
			long playlistFileAgeMillisecs = millisecsNow - playlistFile.timestamp;
			if (maxAgeMillis > 0 && (playlistFileAgeMillisecs < 0l || playlistFileAgeMillisecs > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Build the playlist from the file. 
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Save the playlist back to a local cached file.
	 */
	@SuppressWarnings("boxing") private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// Save the playlist.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			// When called from the save action, this sets SAVING a second time.
			setStatus(PlaylistStatus.SAVING);
			// With the status now SAVING, onDestroy leaves this loader alone, so the save is not
			// cancelled when the service is destroyed.
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(CATEGORY);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Mutator method to set the execution status of a task.
	 * @param newStatus 
	 */
	@SuppressLint("CommitPrefEdits") private void setStatus(final PlaylistStatus newStatus) {
		// The field is updated first, because broadcastError reads it for its STATUS extra.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(KEY_STATUS, newStatus.name());
				// commit() writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has written a status at least once.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus returnState = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			String taskStateName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			returnState = PlaylistStatus.valueOf(taskStateName);
		}
		return returnState;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus taskStatus = getStatus(context);
		return taskStatus == PlaylistStatus.LOADING || taskStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus taskStatus = getStatus(context);
		return taskStatus == PlaylistStatus.SAVING || taskStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio39266_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 means a file of any age is accepted as fresh.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	    return intent;
	} 

	/**
	 * Callers must call setStatus first, since the STATUS extra comes from the status field; the
	 * second argument is sent as the playlist id extra, and a null filename or id is left out.
	 */
	private void broadcastError(final String playlistFilename, final String sourceUrl) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(CATEGORY);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (sourceUrl != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, sourceUrl);
		}
		broadcastManager.sendBroadcast(errorIntent);
    }

	/** Prefix shared by this service's actions and broadcasts. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Key of the preferences file that setStatus writes and getStatus reads.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = 		"com.dalvitix.dev9.englishaudiobiblekjv" + ".Audio39266.PlaylistManager";
	private static final String ACTION_PREFIX = 					"com.dalvitix.dev9.englishaudiobiblekjv" + ".Audio39266.PlaylistManager.";
	private static final String ACTION_LOAD = 						ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 					ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 						ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 					ACTION_PREFIX + "action.CANCEL";

	private static final String KEY_STATUS = 						"STATUS";
	private static final String EXTRA_FILENAME = 					"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = 						"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 					"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 				"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 				"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 			"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 			"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 		"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = 			"com.dalvitix.dev9.englishaudiobiblekjv" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Every broadcast adds this category, so a receiver's IntentFilter must list it for the
	 * broadcast to match.
	 */
	private static final String CATEGORY =			 				"android.intent.category.DEFAULT";
	private static final String BROADCAST_PLAYLIST_SAVED =			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =					ACTION_PREFIX + "broadcast.ERROR";
}
