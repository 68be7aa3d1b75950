/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued intents on
 * one background worker. Each outcome is reported both by local broadcast and by a status stored
 * in shared preferences. The static currentPlaylist passes data between steps: a successful load
 * or expand stores its result there, and EXPAND and SAVE read from it, so they need a prior LOAD
 * or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread by setting flags
 * that the worker checks after its load or build work returns.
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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's status
 * is also written to shared preferences, so other components can read it through getStatus
 * without binding to the service.
 */
public class Audio39293_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix returns to
	 * other classes; the extra keys below use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	private static final String SP_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance; volatile makes the main-thread write visible to the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * Both are kept in fields so CANCEL and onDestroy, running on the main thread, can cancel the
	 * object the worker is using at that moment.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Mirrors the last setStatus call; onDestroy reads it, and error and not-loaded broadcasts
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * Static, so it outlives each service instance; it is replaced by successful LOAD and EXPAND
	 * broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio39293_PlaylistManager() {
		super("Audio39293_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, but a pending or running load is marked
		// cancelled; the builder is cancelled in either case.
		if (status == PlaylistStatus.SAVING) {
			/*
			 * Saving is left to finish.
			 */
		} else {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// earlier work is still running; the CANCEL intent still reaches onHandleIntent, which
		// ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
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
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0, which loadPlaylist
				// treats as no age limit.
				final long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins even when a playlist was loaded, and a builder left
					// cancelled by an earlier EXPAND also counts here.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					} else if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(loadedPlaylist, fileName);
						return;
					}
					// Reached when loadPlaylist returns null without a cancel; the status it set
					// (such as NOT_FOUND, STALE or ERROR_LOADING) goes out in EXTRA_STATUS.
					broadcastPlaylistNotLoaded(fileName);
					return;
				}
				// Null or empty file name: nothing is read.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Copied into a local because the static field can be replaced while this step
				// runs.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					String playlistId = toExpand.id;
					// Each resource ID defaults to 0 when absent, which is not a valid resource,
					// so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the arrays are read, so a cancel during
							// addTracks or build reaches this builder.
							playlistBuilder = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistBuilder;
								// Metadata is carried over from the playlist being expanded, so
								// only the track list differs.
								builder.description = toExpand.description;
								builder.category = toExpand.category;
								builder.author = toExpand.author;
								builder.imageUrl = toExpand.imageUrl;
								expandedPlaylist = builder
									.addTracks(files, titles, descriptions, tracktypes)
									.build();
							}
						}
					}
					// The builder's cancel flag is checked first, so a cancel during build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast below then
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastExpandedPlaylist(expandedPlaylist);
						
						if (saveAfterExpanding) {
							// The save runs inline on the same worker, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					return;
				}
				// Reached when no current playlist exists.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it is null, the result
				// is ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				/* 
				 * This case handled in onStartCommand()
				 */
				return;
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request.
				final long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancel without failure leaves the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					/* 
					 * Do no more work.
					 */
				} else {
					// Example: maxAgeMillis 86,400,000 and a file stamped 7,200,000 ms ago is
					// FRESH; a stamp in the future gives a negative age, which is STALE unless
					// maxAgeMillis is 0 or less.
					final long ageMillis = nowMillis - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before broadcastPlaylistLoaded stores
						// it in currentPlaylist.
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the EXPAND path enters with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, so a CANCEL during the save marks this save loader
			// cancelled; onDestroy skips it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				// The status is stored by enum name and read back with valueOf, so renaming a
				// PlaylistStatus constant makes getStatus throw on values saved under the old
				// name.
				editor.putString(SP_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. The value outlives the service and the process, so
	 * it reports the last step recorded, not necessarily one still running.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS)) {
			storedStatus = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		if (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * EXPANDING counts here even when no save was requested.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		if (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
			ACTION_LOAD, 
			null, 
			context, 
			Audio39293_PlaylistManager.class);
		intent.putExtra(Audio39293_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 accepts a stored playlist of any age.
		intent.putExtra(Audio39293_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel from a failure, because both use the same
		// broadcast action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This replaces the unexpanded playlist that EXPAND read; a later SAVE writes this
			// one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
