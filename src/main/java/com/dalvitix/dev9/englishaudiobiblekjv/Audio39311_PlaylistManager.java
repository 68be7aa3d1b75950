/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field that other classes share, and EXPAND reads that field, so a LOAD (or
 * setCurrentPlaylist) must come first. Each status change is written to private SharedPreferences,
 * so other components can poll progress through the static getStatus helpers without binding.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the running loader or
 * builder; the worker checks those flags after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39311_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist shared across service instances; it outlives the service and is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Written on the main thread by CANCEL and read by the worker, hence volatile; nothing resets
	 * it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the main thread cancels these objects while the worker is running them;
	 * each request creates a new one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Prefix for action and broadcast names; extras use a separate prefix written inline at each
	 * use.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the file write is not cut off; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	public Audio39311_PlaylistManager() {
		super("Audio39311_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String prefix = getActionPrefix();
			final String action = intent.getAction();
			
			// CANCEL is handled here rather than in the queue so it can interrupt the request in
			// progress; the intent is still passed to super, reaches onHandleIntent and does
			// nothing there.
			if ((prefix + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// After stopSelf, onDestroy cancels anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to
	 *               {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String prefix = getActionPrefix();
			final String action = intent.getAction();
			if ((prefix + "action.LOAD").equals(action)) {
				final String extra_prefix = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extra_prefix + "FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(extra_prefix + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without attempting a
				// load.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load is reported
				// as CANCELLED_LOADING even though it returned no playlist.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS may be NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.putExtra(extra_prefix + "STATUS", status.name());
					broadcast.putExtra(extra_prefix + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(prefix + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(extra_prefix + "FILENAME", filename);
					broadcast.putExtra(extra_prefix + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((prefix + "action.EXPAND").equals(action)) {
				final String extra_prefix = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				String currentPlaylistId = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					currentPlaylistId = source.id;
				}
				// Callers must supply all four string-array resource ids; a missing extra leaves
				// 0, which getStringArray cannot resolve.
				final int filesId = intent.getIntExtra(extra_prefix + "FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra(extra_prefix + "TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra(extra_prefix + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra(extra_prefix + "TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(extra_prefix + "FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(extra_prefix + "SAVE_AFTER_EXPANDING", false));
				
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else {
					if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so CANCEL can reach the builder during addTracks and
							// build; it copies the source's id, title and metadata.
							playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistBuilder.author = source.author;
								playlistBuilder.category = source.category;
								playlistBuilder.description = source.description;
								playlistBuilder.imageUrl = source.imageUrl;
								expanded = playlistBuilder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// Builder cancellation wins over a built result, so an expansion cancelled
				// mid-build is reported as cancelled.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after AudioService has been told about the expansion.
						currentPlaylist = expanded;
						broadcast.putExtra(extra_prefix + "PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs within this same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if ((prefix + "action.SAVE").equals(action)) {
				final String extra_prefix = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if no playlist has been loaded, savePlaylist
				// broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(extra_prefix + "FILENAME"));
			} else if ((prefix + "action.CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only if the load succeeded and its age is within the limit; otherwise
	 * it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
	 * when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Time is taken before loading. For example, with maxAge 86,400,000 ms and a
				// timestamp 90,000,000 ms old, the age exceeds the limit, so the playlist is
				// STALE.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long loadTimeAge = currentTimeMillis - playlistStore.timestamp;
					// A limit of zero or less accepts any age; a negative age, meaning the
					// timestamp is in the future, is treated as stale.
					if (maxAgeMillis <= 0L || (loadTimeAge >= 0L && loadTimeAge <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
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
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING; success returns early and skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees SAVING and does not cancel this write.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so a
	 * later getStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39311.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 makes loads started this way ignore the file's age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio39311_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Sends the current status, so callers call setStatus first; filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
