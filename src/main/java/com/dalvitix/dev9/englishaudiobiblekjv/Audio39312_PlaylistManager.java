/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught in onStartCommand on the main thread so it can flag work
 * already running. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can query progress through the static getStatus helpers
 * without holding this service. Results and failures go out as local broadcasts. The static
 * currentPlaylist is filled by a successful load or expand and is the input for a later expand or
 * save.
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

public class Audio39312_PlaylistManager extends IntentService {
	
	/**
	 * Assigned in onCreate. Every broadcast goes through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * The loader of the most recent load or save, replaced on each call, so the main thread can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared here, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances and is shared with callers of the accessors below;
	 * there is no locking around it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio39312_PlaylistManager() {
		super("Audio39312_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that belongs to a save in progress is left alone, so the save is not cut short.
		// Loads and builds still pending or running are cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work that
		// onHandleIntent is already doing. The cancel intent is still passed to super and later
		// reaches onHandleIntent, where it does nothing.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The age limit defaults to one day when the extra is absent. createLoadIntent
				// passes 0, which loadPlaylist treats as no limit.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation from any source beats a loaded playlist, including a builder left
				// over from an earlier expand.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means loadPlaylist already stored NOT_FOUND, STALE or
				// ERROR_LOADING, and playlistNotLoaded puts that status in its broadcast.
				if (playlist != null) {
					playlistLoaded(filename, playlist);
				} else {
					playlistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourceID = source.id;
				// A missing extra gives 0, which is not a valid resource id. getStringArray throws
				// Resources.NotFoundException for it, so callers must supply all four ids.
				final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String destinationFile = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, because "".equals(null) is false.
				// savePlaylist then reports ERROR_SAVING.
				final boolean isSaveAfterExpanding = !("".equals(destinationFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceID);
					return;
				} else if (source != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the source's id and title and copies its other
						// metadata. The four resource arrays are passed as read, and addTracks
						// decides how they line up.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesArrayId);
							final String[] titles = resources.getStringArray(titlesArrayId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayId);
							final String[] trackTypesStrs = resources.getStringArray(trackTypesArrayId);
							expander.description = source.description;
							expander.category = source.category;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, trackTypesStrs).build();
						}
						
					}
				}
				// A cancel that arrives during the build, through onStartCommand or onDestroy,
				// throws away the built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceID);
					return;
				}
				// Order: the status becomes EXPANDED, AudioService is handed the new playlist, then
				// currentPlaylist is replaced and broadcast, and only then is the result saved.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					playlistExpanded(playlist);
					if (isSaveAfterExpanding) {
						savePlaylist(playlist, destinationFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. currentPlaylist may be null here, which gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// A fresh loader for each call, kept in the field so that a cancel can reach it.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before the load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// Returns null, setting ERROR_LOADING on a failure. onHandleIntent then reports either
				// a cancel or a not-loaded result.
				if (storage.isCancelled() || storage.hasFailed()) {
					if (!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: now 10000, timestamp 4000, limit 5000 gives an age of 6000, which is
				// over the limit, so the result is STALE and null is returned. A timestamp in the
				// future makes the age negative, which is also stale unless the limit is 0 or
				// less.
				long playlistAge = now - storage.timestamp;
				// a non-positive maximum age accepts a playlist of any age
				boolean isFresh = (maxAgeMilliSecs <= 0L) ||
						(playlistAge >= 0L && playlistAge <= maxAgeMilliSecs);
				if (isFresh) {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast is sent. A stale playlist
					// never reaches it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e1) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates its input, then wraps the playlist in a new loader. Because the status is SAVING
	 * while that loader works, onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				// Sent only once save has returned without throwing.
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * currentPlaylist is replaced before the broadcast, so receivers that call getCurrentPlaylist
	 * see the new playlist.
	 */
	private void playlistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
	 */
	private void playlistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void playlistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences settings = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the stored copy, not the field, so it works without a running service and gives
	 * UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String playlistStatusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
			}
		}
		return playlistStatus;
	}
	
	/**
	 * True only between the start of an expand and its next status change.
	 */
	static boolean isExpanding(ContextWrapper resourcesContextWrapper) {
		return getStatus(resourcesContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand can finish
	 * with a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A maximum age of 0 makes the load accept a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39312_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status name is always included. The file name and the playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Shared by the actions and the broadcasts. The extras use the shorter EXTRA_PREFIX instead.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39312.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action strings of the local broadcasts sent through broadcastManager, all with
	 * CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

}
