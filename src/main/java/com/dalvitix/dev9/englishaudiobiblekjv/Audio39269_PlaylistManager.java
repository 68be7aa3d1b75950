/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome with a local broadcast. A load reads a file through
 * PlaylistLoader, rejects it when it is older than the allowed age, and on success stores it in
 * the static currentPlaylist. An expand builds a new playlist from four string-array resources
 * plus the current playlist's id, title and metadata, then replaces the static and may save it. A
 * save writes the static playlist to a file. Each step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so getStatus can read it from any context. A
 * cancel is handled on the main thread and sets flags that the worker checks after each long step.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in the background and reports the results through local broadcasts.
 */
public class Audio39269_PlaylistManager extends IntentService {

	// Actions the service can perform
	public static String getActionPrefix() {
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.";
	}
	/**
	 * Intents with these actions are queued to onHandleIntent; onStartCommand also handles CANCEL
	 * before it is queued.
	 */
	private static final String ACTION_LOAD =
			Audio39269_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
			Audio39269_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
			Audio39269_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			Audio39269_PlaylistManager.getActionPrefix() + "action.CANCEL";

	// Broadcasts notifications:
	private static final String BROADCAST_PLAYLIST_LOADED =
			Audio39269_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and is not cancelled, for example STALE, NOT_FOUND
	 * or ERROR_LOADING, with the status name attached.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			Audio39269_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			Audio39269_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			Audio39269_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for every failure or cancellation, with the status name and, when known, the filename
	 * or the playlist id.
	 */
	private static final String BROADCAST_ERROR =
			Audio39269_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX =
			"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * These four string-array resource ids are read only by expand and are handed together to
	 * addTracks.
	 */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";


	/**
	 * Keeping the status here lets getStatus read it even when no service instance is running.
	 */
	private static final String PREFS_NAME =
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread runs it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so later loads and expands on the
	 * same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances and with the accessors; a successful load
	 * or expand sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio39269_PlaylistManager() {
		super("Audio39269_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcasts stay inside the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Stop a running load, unless a save is in progress
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker
	 * is still busy with an earlier intent; the intent is still passed to super and reaches
	 * onHandleIntent later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Unlike stopSelf(startId), the call without an id does not wait for later start
				// requests.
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
				// A missing extra gives 24*60*60*1000 = 86,400,000 ms (one day); createLoadIntent
				// sends 0, which switches the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null filename broadcasts an error without a filename extra, while an empty one
				// includes it.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets the status; this local shadows the static, which is updated
				// only on success below.
				final Playlist currentPlaylist = loadPlaylist(filename, maxAgeMillisecs);		
				// && binds tighter than ||, so any one flag is enough; an expander cancelled by an
				// earlier expand on this instance also makes this load report as cancelled.
				if (cancelled || 
						(loader != null) && loader.isCancelled() ||
						(expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (currentPlaylist != null) {
					if (currentPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is set before the broadcast so receivers that call
						// getCurrentPlaylist see the new playlist; the status stays FRESH, as set
						// by loadPlaylist.
						Audio39269_PlaylistManager.currentPlaylist = currentPlaylist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					return;
				}
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					// The static is read once, so a setCurrentPlaylist call during the build
					// cannot change the source.
					final Playlist currentPlaylist = Audio39269_PlaylistManager.currentPlaylist;
					String playlistId = null;

					if (currentPlaylist != null) {
						playlistId = currentPlaylist.id;
						final Resources r;				
						// Missing resource ids default to 0, which is not a valid resource id, so
						// callers must supply all four.
						final int filesArrayId = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
						final int titlesArrayId = intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
						final int descArrayId = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int typesArrayId = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						final boolean mustSave = 
							(!"".equals(filename)) &&
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.id);
							return;
						} else if (currentPlaylist != null &&
								(r = this.getResources()) != null) {
							// The new playlist keeps the loaded id and title, but its tracks come
							// only from the resources, not from the loaded playlist.
							expander = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								final String[] files = r.getStringArray(filesArrayId);
								final String[] titles = r.getStringArray(titlesArrayId);
								final String[] descriptions = r.getStringArray(descArrayId);
								final String[] types = r.getStringArray(typesArrayId);
								final Playlist.PlaylistBuilder builder = expander;
								// Carry the loaded playlist's settings over to the expanded one
								builder.description = currentPlaylist.description;
								builder.category = currentPlaylist.category;
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								playlist = builder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
						// A cancel made during addTracks or build, from onStartCommand or
						// onDestroy, wins even if build returned a playlist.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before it replaces the
							// static.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Audio39269_PlaylistManager.currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(i);
							}
							// The save runs in the same worker call and moves the status on to
							// SAVING and then SAVED or ERROR_SAVING, so EXPANDED holds only
							// briefly.
							if (mustSave) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// Expand needs an earlier successful load; without one it fails with no
						// filename or id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					return;
				} else if (ACTION_SAVE.equals(action)) {
					// Saves the last loaded or expanded playlist; a null playlist, or a null or
					// empty filename, ends in ERROR_SAVING.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// While the status is SAVING, onDestroy leaves the loader alone so the write
					// can finish.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, filename);
					return;
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand()
					return;
				}
			}
		}
	}


	/**
	 * Returns null for stale, missing, failed or cancelled loads. A cancelled load leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now, age;
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = now - loader.timestamp;
					// Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the maximum, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative age, which is also STALE, and a
					// maximum of 0 or less accepts any age.
					if (!(maxAgeMillisecs > 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load before onHandleIntent replaces the
						// static.
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}


	/**
	 * Wraps p in a new PlaylistLoader stored in the loader field, so a cancel request changes this
	 * save's state. Every path ends either in a SAVED broadcast or in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);				
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					// Returning skips the shared error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the stored status is in place before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String savedStatus =
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns off the staleness check, so the file is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(
			Context c, String filename) {
		final Intent i = new Intent(Audio39269_PlaylistManager.ACTION_LOAD, null, c,
				Audio39269_PlaylistManager.class);
		i.putExtra(Audio39269_PlaylistManager.EXTRA_FILENAME,
		        filename);
		i.putExtra(Audio39269_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the status field, so callers call setStatus first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
