/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a named file through a
 * PlaylistLoader and keeps it only if its timestamp is recent enough. An expand rebuilds the
 * static current playlist from four string-array resources and can then save it. A save writes the
 * current playlist to a named file. Each step records a status in a volatile field and in private
 * shared preferences, so other components can poll progress through the static getStatus helpers.
 * Cancel intents are handled in onStartCommand on the main thread, before they are queued: they
 * set a flag and cancel the live loader or builder, and the worker checks for this after its long
 * step.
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

public class Audio39282_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39282.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Static, so it outlives this service instance. Load and expand write it and expand and save
	 * read it, and setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, so it is volatile.
	 * The persisted copy in preferences is what other components read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, so volatile makes the newest instance visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Once set, it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio39282_PlaylistManager() {
		super("Audio39282_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is left alone to let
		// the save finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can take effect while an
	 * earlier intent is still inside onHandleIntent. The cancel intent is still passed on and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Stopping the service leads to onDestroy, which checks the loader and builder again.
			stopSelf();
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
				// Defaults to one day when the extra is missing. createLoadIntent always passes 0,
				// which accepts a playlist of any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns because a cancel can arrive from the main
					// thread while loading is in progress.
					if (cancelled ||
							loader != null && loader.isCancelled() ||
							builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// A cancelled load already returned above, so the status sent here is STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
				// expanded partway through.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist computedPlaylist;
					String computedPlaylistId = playlistToExpand.id;
					// All four resource ids must be supplied. 0 is not a valid resource, and
					// getStringArray would throw Resources.NotFoundException for it.
					int stringsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String computedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off. A null filename does not, and it
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(computedPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel on the main thread can stop addTracks
							// or build while they run.
							builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (builder != null) {
								String[] filenames = resources.getStringArray(stringsResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The id and title go in through the constructor. These copies
								// keep the rest of the header of the expanded playlist the same as
								// the original.
								builder.description = playlistToExpand.description;
								builder.category = playlistToExpand.category;
								builder.author = playlistToExpand.author;
								builder.imageUrl = playlistToExpand.imageUrl;
								computedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							} else {
								computedPlaylist = null;
							}
						} else {
							computedPlaylist = null;
						}
					}
					// The builder can be cancelled during build. In that case the result is
					// dropped rather than published.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, computedPlaylistId);
						return;
					}
					if (computedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(computedPlaylist);
						if (computedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = computedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, computedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Moves the status on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(computedPlaylist, computedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, computedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. With no current playlist, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise null with status
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the time of the request and
				// not from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status of its own; the caller detects the cancel and
				// reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with now at 100000, a timestamp of 40000 and a max of 50000,
					// the age is 60000, which exceeds the max, so the result is STALE. A timestamp
					// later than now gives a negative age and is also STALE, unless the max is 0
					// or less.
					long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Reports ERROR_SAVING for a null playlist or a null or empty filename. The loader field is
	 * replaced with one that wraps the playlist, and with status at SAVING, onDestroy does not
	 * cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * The field is updated first for this service. commit writes synchronously, so a getStatus
	 * call in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status has ever been stored. valueOf throws if the stored name is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a load request with a max age of 0, so a saved playlist is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39282_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends the status current at call time. The filename and playlist id are added only when they
	 * are non-null, so receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
