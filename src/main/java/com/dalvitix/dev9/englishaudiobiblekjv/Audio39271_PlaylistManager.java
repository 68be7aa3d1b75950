/*
 * Runs playlist requests on an IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a full track list for the current playlist from string-array resources,
 * and SAVE writes the current playlist to a file. CANCEL is handled in onStartCommand on the main
 * thread, where it sets flags that the worker checks after each step. The static currentPlaylist
 * links the requests: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so one
 * of those (or setCurrentPlaylist) must come before them. Every status change is also written to
 * SharedPreferences, so the static getStatus helpers can report it to other components, while
 * results and errors go out as local broadcasts.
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
 * Listens for action requests and executes them in the background
 */
public class Audio39271_PlaylistManager extends IntentService {
	// Current playlist that is already loaded into memory
	private static Playlist currentPlaylist = null;

	// Utility classes used to get/save playlist data and expand playlist items
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because the worker thread assigns the loader and expander while the main thread
	 * reads them in onStartCommand and onDestroy to cancel them.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// Flag to indicate to loader/expander that it should stop processing/blocking
	private volatile boolean cancelled;

	// Status for the current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Send notifications that events have occurred
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name given to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio39271_PlaylistManager() {
		super("Audio39271_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE act on whatever was
	 * set here or by the last successful LOAD or EXPAND.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while status is SAVING, because savePlaylist reuses the loader
	 * field for the write.
	 */
	@Override
	public void onDestroy() {
		// Only cancel the loader if it has been created and it is running or waiting
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Only cancel the expander if it has been created and it is running or waiting
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class clears this flag, so later LOAD or EXPAND requests handled
				// by the same instance report cancellation.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Runs on the service's worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; createLoadIntent passes 0, which accepts
				// a playlist of any age.
				final long maxAgeMillisec =
					intent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null filename produces an ERROR broadcast with no FILENAME extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Returns a playlist only when the status became FRESH; otherwise the status is
				// STALE, NOT_FOUND or ERROR_LOADING, and a cancelled loader leaves it at LOADING.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

				// If cancellation was requested, report it instead of the loaded playlist
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					sendBroadcast(playlist, filename);
				}
				else {
					// When the loader fails without an exception, the status reported here is
					// ERROR_LOADING.
					sendBroadcastForPlaylistNotLoaded(filename);
				}

			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static once, so a setCurrentPlaylist call during the build cannot
				// change which playlist is expanded or whose id is reported.
				final Playlist inputPlaylist = currentPlaylist;

				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String inputPlaylistId = inputPlaylist.id;
				// Each id defaults to 0, which is not a valid resource id, so getStringArray below
				// throws unless the caller supplies all four.
				final int filesResourceId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveAsFilename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then records ERROR_SAVING.
				final boolean savePlaylist = !"".equals(saveAsFilename) &&
					intent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				}
				else {
					final Resources resources = getResources();

					if (resources != null) {
						// A new builder for each request, kept in the field so CANCEL and
						// onDestroy can stop it while addTracks runs.
						expander = new Playlist.PlaylistBuilder(
							inputPlaylist.id, inputPlaylist.title);

						if (expander != null) {
							final String[] paths = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

							// The builder constructor takes only id and title, so the remaining
							// metadata is copied here to carry it over to the expanded playlist.
							expander.description = inputPlaylist.description;
							expander.category = inputPlaylist.category;
							expander.author = inputPlaylist.author;
							expander.imageUrl = inputPlaylist.imageUrl;
							playlist = expander
								.addTracks(paths, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// If cancellation was requested, send only the CANCELLED_EXPANDING status update
				// but no notification of playlist data
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}

				if (playlist != null) {
					// When savePlaylist runs below, the status moves on from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, even though currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent returnIntent = new Intent();
						returnIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before sending so that receivers of PLAYLIST_EXPANDED find the
						// new playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						returnIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}

					if (savePlaylist) {
						savePlaylist(playlist, saveAsFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING instead of writing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
							 intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// Load the playlist out of the file
			try {
				// Taken before load, so the age is measured from when the request began, not from
				// when reading finished.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With a timestamp 1000 ms before now and a limit of one day the age is 1000
					// and the playlist is FRESH; a timestamp after now gives a negative age, which
					// is STALE unless the limit is 0 or less.
					final long playlistAgeMillisec =
						currentTimeMillis - loader.timestamp;

					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisec <= 0L ||
						(playlistAgeMillisec >= 0L && playlistAgeMillisec <= maxAgeMillisec)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from a LOAD; onDestroy does not cancel it while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent returnIntent = new Intent();
			returnIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_SAVED");
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			returnIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(returnIntent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save throws, since the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the status of the most recent action, so that an activity can
	 * query it and be synced up to the service no matter what operation
	 * it goes through
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in the field for the broadcasts, which read status.name(), and persisted with a
		// synchronous commit so another component reading getStatus sees the value at once.
		this.status = status;

		final SharedPreferences sharedPrefs =
			getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Tells the requester what status was most recently achieved, so that
	 * they can be properly synced up to whatever the service is doing
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Gives UNKNOWN when no status was ever written; valueOf throws if the stored string is
		// not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs =
			context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null &&
			sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These reflect the last recorded status, which stays in preferences after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent to manually trigger the loading of a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		final Intent result = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.LOAD",
								   null, context, Audio39271_PlaylistManager.class);
		result.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Sends out a broadcast that no playlist was loaded
	 */
	private void sendBroadcastForPlaylistNotLoaded(String filename) {
		final Intent returnIntent = new Intent();
		returnIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that loadPlaylist last recorded, which tells receivers why nothing
		// was loaded.
		returnIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
		returnIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(returnIntent);
	}

	/**
	 * Sends out a broadcast that the given playlist has been loaded
	 */
	private void sendBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent returnIntent = new Intent();
			returnIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_LOADED");
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The only place a LOAD replaces currentPlaylist; it happens just before the
			// broadcast, so receivers can read it.
			currentPlaylist = playlist;
			returnIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
			returnIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(returnIntent);
		}
	}

	// Broadcasts the current status as an error
	private void broadcastError(String filename, String playlistId) {
		// Sends whatever status was last recorded, which is why each caller calls setStatus first;
		// the filename and id extras are added only when non-null.
		final Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Matches the action and broadcast names used above; the extra keys use a different prefix
	 * without the Audio39271 part.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.";
	}
}
