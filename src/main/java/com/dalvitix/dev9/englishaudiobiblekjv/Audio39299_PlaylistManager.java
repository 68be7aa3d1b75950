/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The playlist in use lives in a static
 * field, so it outlives a single service instance; a successful load or expand replaces it, and
 * save writes it to a file. Each request records its progress through setStatus, which also
 * persists the status name in shared preferences so that static helpers such as isExpanding can
 * read it from any context. A cancel intent is caught in onStartCommand before it is queued, so it
 * can stop a loader or builder that is already running.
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

public class Audio39299_PlaylistManager extends IntentService {

	/**
	 * Names the private shared-preferences file that holds the persisted status; it is not used as
	 * an action or class name.
	 */
	private static final String CLASS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager";

	private static final String INTENT_ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.";
	private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	/**
	 * Matched in onStartCommand on the main thread, so a cancel takes effect without waiting
	 * behind queued work.
	 */
	private static final String INTENT_ACTION_CANCEL ="com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.action.CANCEL";

	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, distinct from the action prefix, so callers must use these
	 * constants rather than building keys from getActionPrefix.
	 */
	private static final String INTENT_EXTRA_MAX_AGE = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// shared across service restarts
	private static Playlist currentPlaylist;
	/**
	 * Per-instance copy of the last status; the persisted copy in preferences is what the static
	 * helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, so every broadcast stays inside the app process and onHandleIntent can rely
	 * on it being non-null.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio39299_PlaylistManager() { super("Audio39299_PlaylistManager"); }

	/**
	 * Lets other code supply the playlist that expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// The loader field is reused by savePlaylist, so while SAVING it is left alone and an
		// in-progress write is not marked cancelled; a pending or running builder is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Sets the flags before calling super, so a request already running in onHandleIntent sees
		// them; the cancel intent is still queued, and its branch in onHandleIntent does nothing.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on the worker thread with one queued intent at a time; a null intent is ignored.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			Playlist playlist = null;
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				// A null or empty name ends the request with ERROR_LOADING and an error broadcast
				// before any file access.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAge);
				// Checked after loading returns: a cancel from onStartCommand, a cancelled loader
				// or a cancelled builder left in the expander field all discard the result as
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						bcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
						bcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcastIntent);
					}

				} else {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND
					// or ERROR_LOADING.
					bcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					bcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(bcastIntent);
				}

			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
				// one the request ends with ERROR_EXPANDING and an error broadcast carrying
				// neither file name nor id.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = null;
				if (currentPlaylist != null) playlistId = currentPlaylist.id;
				// Callers must pass all four array resource ids; the default 0 names no resource,
				// and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// An empty name turns saving off, but a null name passes this test; with the flag
				// set, savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources rsc = getResources();
					if (rsc != null) {
						// The builder starts from the current playlist's id, title and other
						// metadata and appends tracks from the four parallel arrays; it is kept in
						// a field so onStartCommand and onDestroy can cancel it.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] fileList = rsc.getStringArray(filesResId);
							final String[] titleList = rsc.getStringArray(titlesResId);
							final String[] descriptionList = rsc.getStringArray(descriptionsResId);
							final String[] trackTypeList = rsc.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							playlist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
						}
					}
				}

				// A cancel that arrived while tracks were being added discards any built playlist
				// and ends as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast and before
					// the shared field is replaced.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcastIntent);
					}

					// Runs after the expanded broadcast, so receivers see EXPANDED first and then
					// SAVED or an error.
					if (saveAfterExpanding) savePlaylist(playlist, fileName);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist currently is; a null playlist or missing name
				// ends as ERROR_SAVING.
				playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, fileName);

			} else if (INTENT_ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough, and leaves the outcome in
	 * status: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
	 * cancelled without failing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long today = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = today - loader.timestamp;
					// A non-positive maxAge skips the check, and a timestamp in the future counts
					// as stale; with maxAge 86,400,000 and a file saved 90,000,000 ms ago, age
					// exceeds the limit, so the result stays null and status becomes STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field, which is why onDestroy skips
	 * cancelling it while SAVING; success broadcasts SAVED with the file name, and every other
	 * path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(bcastIntent);
				return;

			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	/**
	 * commit writes synchronously on the worker thread, so the persisted status is in place before
	 * the broadcast that follows a status change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only the preferences, so it works without a running service; a status left by a
	 * service that stopped mid-request stays until the next setStatus, and the stored name must
	 * match a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both states mean the worker may still replace the shared playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match on it.
	 */
	static public String getActionPrefix() { return INTENT_ACTION_PREFIX; }

	static Intent createLoadIntent(Context packageContext, String fileName) {
		Intent intent = new Intent(Audio39299_PlaylistManager.INTENT_ACTION_LOAD, null,
				packageContext, Audio39299_PlaylistManager.class);
		intent.putExtra(Audio39299_PlaylistManager.INTENT_EXTRA_FILENAME, fileName);
		// A max age of 0 turns the staleness check off, so any saved file that loads is accepted.
		intent.putExtra(Audio39299_PlaylistManager.INTENT_EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Reports the status field as it stands, so callers set the status before calling; the file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(INTENT_BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (fileName != null) bcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
		if (playlistId != null) bcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcastIntent);
	}

	

}
