/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. LOAD reads a saved file and keeps the playlist
 * only if it is not older than the allowed age. EXPAND rebuilds the current playlist with tracks
 * from four string-array resources and may save the result. SAVE writes the current playlist to a
 * file. The current playlist lives in a static field that receivers read after a broadcast, and
 * each status change is also committed to SharedPreferences so other components can poll it
 * through getStatus. Cancellation arrives on the main thread in onStartCommand, which marks the
 * running loader or builder as cancelled.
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

public class Audio39310_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate and used for every broadcast, so only receivers registered with
	 * LocalBroadcastManager in this process get the results.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the last status under STATUS_KEY, so the status can
	 * be read without a service instance.
	 */
	private static final String STATUS_PREF_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39310.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String PLAYLIST_STATUS_FILENAME_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_STATUS_PLAYLIST_ID_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Milliseconds; loadPlaylist skips the age check when this is zero or less.
	 */
	private static final String PLAYLIST_STATUS_MAX_AGE_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_STATUS_STATUS_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_STATUS_FILES_RES_ID_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_STATUS_TITLES_RES_ID_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_STATUS_DESCS_RES_ID_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_STATUS_TRACK_TYPES_RES_ID_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_STATUS_SAVE_AFTER_EXPANDING_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Static, so it is shared by every instance of the service and by setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, so a cancel or onDestroy reaches whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio39310_PlaylistManager() {
		super("Audio39310_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running loader is marked cancelled unless the status is SAVING, so a save that
	 * is in progress keeps going; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy rather than after the queued work; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on and queued, which is why
		// onHandleIntent has an empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent.getStringExtra(PLAYLIST_STATUS_FILENAME_EXTRA);
			// Defaults to one day.
			long maxAgeMillis = intent.getLongExtra(PLAYLIST_STATUS_MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename ends with ERROR_LOADING; the error broadcast then carries
			// no filename extra when it was null.
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			// Returns a playlist only when the file loaded and passed the age check; otherwise the
			// status is left as STALE, NOT_FOUND or ERROR_LOADING.
			Playlist cached = loadPlaylist(playlistFilename, maxAgeMillis);
			// Checked after the load because a cancel can arrive from the main thread during it; a
			// playlist that was loaded anyway is dropped.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
			if (cached == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLIST_STATUS_STATUS_EXTRA, status.name());
				broadcast.putExtra(PLAYLIST_STATUS_FILENAME_EXTRA, playlistFilename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (cached != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers can fetch it
					// through getCurrentPlaylist.
					loadedPlaylist = cached;
					broadcast.putExtra(PLAYLIST_STATUS_FILENAME_EXTRA, playlistFilename);
					// Receivers can compare this id with getCurrentPlaylist to be sure they read
					// the playlist just loaded.
					broadcast.putExtra(PLAYLIST_STATUS_PLAYLIST_ID_EXTRA, cached.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion needs a playlist already stored by a LOAD or by setCurrentPlaylist.
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = basePlaylist.id;
			int playlistFilesResId = intent.getIntExtra(PLAYLIST_STATUS_FILES_RES_ID_EXTRA, 0);
			int playlistTitlesResId = intent.getIntExtra(PLAYLIST_STATUS_TITLES_RES_ID_EXTRA, 0);
			int playlistDescriptionsResId = intent.getIntExtra(PLAYLIST_STATUS_DESCS_RES_ID_EXTRA, 0);
			int playlistTrackTypesResId = intent.getIntExtra(PLAYLIST_STATUS_TRACK_TYPES_RES_ID_EXTRA, 0);
			String expandedPlaylistFilename = intent.getStringExtra(PLAYLIST_STATUS_FILENAME_EXTRA);
			// A null filename passes this check, but savePlaylist then rejects it, ending in
			// ERROR_SAVING and an error broadcast.
			boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename)
				&& intent.getBooleanExtra(PLAYLIST_STATUS_SAVE_AFTER_EXPANDING_EXTRA, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new builder keeps the base playlist's id and title and copies its
					// description, category, author and image URL; the tracks come only from the
					// resource arrays.
					playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(playlistFilesResId);
						String[] titles = resources.getStringArray(playlistTitlesResId);
						String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
						String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
						playlistExpander.description = basePlaylist.description;
						playlistExpander.category = basePlaylist.category;
						playlistExpander.author = basePlaylist.author;
						playlistExpander.imageUrl = basePlaylist.imageUrl;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The builder can be cancelled from the main thread during addTracks or build, and a
			// playlist built anyway is then discarded.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// AudioService is told before loadedPlaylist is replaced and the broadcast is
				// sent.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcast.putExtra(PLAYLIST_STATUS_PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs on the same worker thread after the EXPANDED broadcast, so a SAVED
				// or error broadcast follows it.
				if (saveAfterExpanding) {
					savePlaylist(playlist, expandedPlaylistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFilename = intent.getStringExtra(PLAYLIST_STATUS_FILENAME_EXTRA);
			// Saves whatever the static field holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, playlistFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in main thread.
		}
	}

	/**
	 * The time is taken before loading, so the age counts from the request. Example: with a
	 * one-day limit of 86,400,000 ms and a file stamped two days earlier, age is 172,800,000,
	 * larger than the limit, so the status is STALE and null is returned. A timestamp in the
	 * future gives a negative age and is also treated as stale; with a limit of 0, any age is
	 * accepted.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			long now = System.currentTimeMillis();
			playlistFile.load(this, playlistFilename);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				long age = now - playlistFile.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Setting SAVING first keeps onDestroy
	 * from cancelling the new loader.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && !"".equals(playlistFilename) && playlistFilename != null) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLIST_STATUS_FILENAME_EXTRA, playlistFilename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Updates the field and commits the name synchronously; this is called on the worker thread,
	 * so the blocking write does not stall the UI.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, s.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; otherwise the name written by setStatus is
	 * turned back into a constant with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String val = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(val);
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING does not count here.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 turns off the staleness check, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39310_PlaylistManager.class);
		intent.putExtra(PLAYLIST_STATUS_FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_STATUS_MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * The second argument is sent as the playlist id extra, and null arguments add no extra. The
	 * status extra is read from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String category) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_STATUS_STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLIST_STATUS_FILENAME_EXTRA, filename);
		}
		if (category != null) {
			broadcast.putExtra(PLAYLIST_STATUS_PLAYLIST_ID_EXTRA, category);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
