/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and keeps it only if it is fresh enough, EXPAND rebuilds the current playlist with
 * tracks from four string-array resources, and SAVE writes the current playlist to a file. The
 * current playlist lives in a static field that LOAD and EXPAND replace and that EXPAND and SAVE
 * read, so EXPAND and SAVE need a playlist loaded first. Every step records its PlaylistStatus
 * both in a volatile field and in shared preferences, where the static getStatus helpers read it
 * from other components. Results go out as local broadcasts, and CANCEL is handled on the main
 * thread in onStartCommand, which flags the loader or builder the worker is using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39268_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives this service instance; other components read it through
	 * getCurrentPlaylist.
	 */
	static private Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
	 * main thread, mark it cancelled; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once it is set every later LOAD or EXPAND
	 * handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value setStatus wrote to shared preferences; broadcastError and the
	 * NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	public Audio39268_PlaylistManager() {
		super("Audio39268_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone: the loader is marked cancelled only when status is not
		// SAVING, while a pending or running builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread is busy with
			// the intent being cancelled; the worker checks these flags after load or build
			// returns.
			if (Audio39268_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued to onHandleIntent, whose CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// When the caller gives no max age, files up to one day old (86,400,000 ms) count
				// as fresh; createLoadIntent passes 0, which turns the age check off.
				final long MILLISECS_PER_DAY = 24*60*60*1000L;
				final long maxAgesMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				// A missing or empty name fails at once with ERROR_LOADING, before any loader is
				// created.
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
				Playlist playlist = loadPlaylist(file, maxAgesMillisecs);
				// Checked before the null test so a cancelled load reports CANCELLED_LOADING
				// instead of the LOADING status that loadPlaylist leaves on cancel.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						 (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers calling getCurrentPlaylist see this
						// playlist.
						Audio39268_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, file);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, file);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local name hides the static field; expansion works from the playlist that is
				// current when this intent starts.
				final Playlist loadedPlaylist = Audio39268_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String loadedPlaylistId = loadedPlaylist.id;
				// Each id defaults to 0 and is passed straight to getStringArray, so callers are
				// expected to supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the flag is set and the name is not empty; a missing
				// name still passes this test and then ends in ERROR_SAVING inside savePlaylist.
				final boolean savePlaylist
						= !"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist == null) {
				}
				else {
					final Resources resources = this.getResources();
					if (resources == null) {
					}
					else {
						// Stored in the field first so CANCEL or onDestroy can cancel it while
						// addTracks and build run; id and title come from the loaded playlist, and
						// author, category, description and image URL are copied next.
						expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
						if (expander == null) {
						} else {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = loadedPlaylist.author;
							expander.category = loadedPlaylist.category;
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expandedPlaylist = 
								expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// Checked after build, so a cancel during expansion reports CANCELLED_EXPANDING
				// even if build returned a playlist, and the shared playlist is left unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				else {
					// EXPANDED is recorded before AudioService and broadcast receivers are told.
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; the shared reference is swapped just after.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio39268_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so status moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (savePlaylist)
						savePlaylist(expandedPlaylist, saveFile);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist currentPlaylist = Audio39268_PlaylistManager.getCurrentPlaylist();
				savePlaylist(currentPlaylist, file);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh. Otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with status left at LOADING if the loader was cancelled.
	 * The loader field is assigned first so cancel requests reach it.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {

		Playlist loadedPlaylist = null;
		Context context = this;
		// Assigned to the field before load so a CANCEL arriving during load can mark this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long nowMilliSecs = System.currentTimeMillis();
				loader.load(context, file);

				// A cancelled load returns null without changing status, leaving LOADING for
				// onHandleIntent to turn into CANCELLED_LOADING.
				if (loader.isCancelled())
					return null;
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: with a max age of 86,400,000, a file stamped 90,000,000 ms before now
				// is STALE. A timestamp in the future gives a negative age and is also STALE. A
				// max age of 0 or less skips both tests, so any loaded file is FRESH.
				long fileAgeMilliSecs = nowMilliSecs - loader.timestamp;
				if (maxAgeMilliSecs > 0 &&
					(fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a fresh file is turned into a Playlist and passed to AudioService; a
					// stale one is read but returned as null.
					loadedPlaylist = loader.getPlaylist(context);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its supertype, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, a null or empty name, and an IOException from save all fall through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			Context context = this;
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, replacing any loader left over
			// from a LOAD.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(context, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps the success path from reaching the error status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Must match the preference file name in getStatus, which reads what this method writes.
		final String PREF_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager";
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes to storage before returning, on the worker thread, so the stored
				// status is in place before the next step runs.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		final String PREF_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager";
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(Audio39268_PlaylistManager.ACTION_LOAD, null, context, Audio39268_PlaylistManager.class);
		intent.putExtra(Audio39268_PlaylistManager.EXTRA_FILENAME, file);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
		// this intent accepts a file of any age.
		intent.putExtra(Audio39268_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String file, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure from the status name; the file name and playlist id
		// are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) broadcastIntent.putExtra(EXTRA_FILENAME, file);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static public String getActionPrefix() { return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager."; }

	/**
	 * Action strings use the Audio39268 prefix, while the extra keys use NAME, which lacks it, so
	 * receivers should match against these constants.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Prefix of the intent extra keys
	private static final String NAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager";

	public static final String EXTRA_FILENAME = NAME + ".extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = NAME + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = NAME + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = NAME + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = NAME + ".extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the status name in the PlaylistManager preference file.
	 */
	public static final String PREF_STATUS = "STATUS";

}
