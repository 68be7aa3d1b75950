/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. onHandleIntent picks
 * the work by the intent's action. Loading reads a file through PlaylistLoader and checks its age.
 * Expanding rebuilds the shared current playlist from four string-array resources with
 * PlaylistBuilder and may then save it. Saving writes the current playlist. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through getStatus and the isX helpers. Cancel requests are caught in onStartCommand on the
 * main thread, which sets a flag and cancels the active loader or builder; the worker thread
 * checks these after its work returns.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistBuilder;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistLoader;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks in a
 * service on a separate handler thread.
 */
public class Audio39265_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS_NAME
		= "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so other components reach it through the accessors and it outlives any one service
	 * instance; load and expand replace it with their result, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared, so it stays set for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio39265_PlaylistManager.currentPlaylist = playlist;
	}
	
public Audio39265_PlaylistManager() {
		// The string names the worker thread; status stays UNKNOWN until the first setStatus call.
		super("Audio39265_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needs a Context, so it is created here; onCreate runs before any intent reaches
		// onHandleIntent, and every broadcast from the worker uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; a pending or running builder is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, not on the worker, because the worker processes intents in
			// order and would see a cancel only after the running load or expand had finished;
			// super still queues this intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled flag.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				// Stop expander, if it's running.
				if (expander != null) {
					expander.cancel();
				}
				// Stop self.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis 
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Report the result only if neither loading nor expanding was cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						}
						else {
							// With no cancel, a null playlist means loadPlaylist set NOT_FOUND,
							// STALE or ERROR_LOADING, and the status name lets receivers tell
							// which.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot of the static, so one playlist supplies the id, title and
				// metadata copied onto the builder even if setCurrentPlaylist runs meanwhile.
				final Playlist playlistProxy = currentPlaylist;
				String playlistId = null;
				if (playlistProxy != null) {
					playlistId = playlistProxy.id;
					// Extract extras from intent.
					int filesId
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename
						= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean save 
						= !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistProxy.id);
						return;
					}
					else if (playlistProxy != null){
						Resources res = getResources();
						if (res != null) {
							// Create and initialize PlaylistBuilder.
							expander = 
								new PlaylistBuilder(playlistProxy.id, playlistProxy.title);
							if (expander != null) {
								// All four arrays are passed together to addTracks, which builds
								// the track list from them.
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(typesId);
								// The same builder is also kept in the expander field so a cancel
								// from onStartCommand can reach it while addTracks and build run.
								PlaylistBuilder builder = expander;
								builder.description = playlistProxy.description;
								builder.category = playlistProxy.category;
								builder.author = playlistProxy.author;
								builder.imageUrl = playlistProxy.imageUrl;
								playlist
									= builder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// Did user cancel PlaylistBuilder while it was running?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// Did PlaylistBuilder return a playlist?
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// Saving comes after the expanded broadcast, so receivers get the expanded
						// broadcast first and then a saved or error broadcast.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename
						= intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static currently holds; a null playlist leads to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field so a cancel on the main thread can set this loader's state while load
		// runs.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					final long timestamp = loader.timestamp;
					// Example: start 1,000 and timestamp 400 give age 600, which is fresh under a
					// one-day limit; a timestamp later than start gives a negative age and counts
					// as stale.
					final long age = start - timestamp;
					// If (maxAgeMillis positive)
					// and (age too negative or too positive),
					// then data is too old to use.
					if (maxAgeMillis <= 0L || age >= 0 && age <= maxAgeMillis) {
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
				// Caught before IOException because FileNotFoundException is its subclass.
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
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel during the save sets this loader's state;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException; a successful
		// save returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences prefs
    		= getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEdit = prefs.edit();
    		if (prefsEdit != null) {
    			prefsEdit.putString(PREF_STATUS, newStatus.name());
    			prefsEdit.commit();
    		}
    	}
	}
	
	
	/**
	 * Reads preferences rather than the field, so any Context can call it; returns UNKNOWN when
	 * nothing is stored, and valueOf throws IllegalArgumentException for a stored name that is not
	 * a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs
    		= context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(
    			prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39265_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 ms means the data's age is not checked.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Sends status.name() from the last setStatus, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}


	/**
	 * Every action and broadcast string above starts with this prefix, so receivers can match on
	 * it; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39265.PlaylistManager.";
	}
	
}
