/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome by local
 * broadcast. IntentService handles the job intents one at a time on its worker thread. Cancel
 * intents are seen in onStartCommand on the main thread, which is why the job state fields are
 * volatile. A loaded or expanded playlist becomes the static current playlist, and a later expand
 * or save reads it, so an expand or save sent before any successful load ends in an error status.
 * Every status is also written to private shared preferences, so other components can poll it
 * through the static status queries.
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

public class Audio39302_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus. broadcastError and the NOT_LOADED broadcast send its name, so
	 * each must come after the matching setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader and builder of the current job are kept in fields so onDestroy and a CANCEL intent
	 * can mark them cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent. Load checks it after loading, and expand checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives this service instance: a playlist loaded by one run is still the
	 * source for an expand or save started later in the same process.
	 */
	private static Playlist currentPlaylist;
	
	
	public static String getActionPrefix() {
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.";
	}
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	public Audio39302_PlaylistManager() {
		super("Audio39302_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. Otherwise a pending or running loader is marked
		// cancelled. A pending or running builder is cancelled in either case.
		if (status == PlaylistStatus.SAVING) {
			// a running save is left to finish
		} else if (loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, not queued for onHandleIntent, so it can stop the job
			// already running on the worker thread instead of waiting behind it.
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// A CANCEL intent is still passed to super and so also queued, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				// Default max age is 24 hours when the extra is absent. createLoadIntent always
				// sets it to 0, which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);  // default is 24 hours
				
				// A null or empty filename is reported as ERROR_LOADING without attempting a load.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over any result. Even if a playlist came back, a cancel
					// flag on the service, the loader or a builder left from an expand reports
					// CANCELLED_LOADING instead.
					if (cancelled || (loader!= null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist replaces the static current playlist before
							// receivers are told, so a receiver that calls getCurrentPlaylist sees
							// it.
							currentPlaylist = playlist;
							broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							this.localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// loadPlaylist returned null for a stale, missing or unreadable file. The
						// status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers which
						// case it was.
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
						
						this.localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so the whole job uses the same source even if
				// currentPlaylist is reassigned.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					
					final int filesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String targetPlaylistFilename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
					
					// Saving after expanding needs the SAVE_AFTER_EXPANDING extra and a filename
					// other than the empty string. savePlaylist repeats the null and empty checks.
					boolean saveAfterExpanding = !"".equals(targetPlaylistFilename) ? intent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					// A cancel that arrived before building stops the job here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the source's id and title, and the lines
							// below copy description, category, author and image URL, so the
							// expanded playlist keeps the source's metadata.
							this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (this.builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								final Playlist.PlaylistBuilder playlistBuilder = this.builder;
								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.category = sourcePlaylist.category;
								playlistBuilder.author = sourcePlaylist.author;
								playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The builder may have been cancelled from the main thread while addTracks or
					// build ran. That outcome takes precedence over a returned playlist.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. Then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED carries the id, and only after that does the optional
						// save run.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							this.localBroadcastManager.sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, targetPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes the static current playlist; the intent carries only the
				// target filename.
				final Playlist sourcePlaylist = currentPlaylist;
				final String targetFilename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				
				savePlaylist(sourcePlaylist, targetFilename);
			
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader is stored in the field before loading, so a CANCEL or onDestroy can reach
		// this load.
		this.loader = new Playlist.PlaylistLoader();
		
		long now;
		long ageMillisecs;
		Playlist playlist = null;
		
		if (this.loader != null) {
			try {
				now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load keeps the LOADING status, and onHandleIntent then reports
				// CANCELLED_LOADING. Only a failure sets ERROR_LOADING here.
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					ageMillisecs = now - loader.timestamp;
					
					// With maxAgeMillisecs 0 the check is skipped. With a 24-hour limit of
					// 86,400,000 ms, a file stamped 25 hours ago has age 90,000,000 and is STALE.
					// A timestamp in the future gives a negative age, which is also STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// Only a fresh file is turned into a playlist. STALE returns null, so the
						// caller sends PLAYLIST_NOT_LOADED.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String targetFilename) {
		if (playlist != null && targetFilename != null && !"".equals(targetFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saving replaces the loader field with one wrapping the playlist. Because the status
			// is SAVING, onDestroy leaves this loader alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				return;
			}
			try {
				loader.save(this, targetFilename);
				
				// PLAYLIST_SAVED is sent only when save returns without an IOException. That path
				// returns early, so the error tail below is skipped.
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", targetFilename);
				
				localBroadcastManager.sendBroadcast(broadcast);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(targetFilename, null);
	}
	
	@SuppressWarnings("synthetic-access")
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously, so a getStatus call from another component right after this
		// returns the new status.
		final SharedPreferences sharedPrefs = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		
		if (sharedPrefs != null && (prefsEditor = sharedPrefs.edit()) != null) {
			prefsEditor.putString("STATUS", status.name());
			prefsEditor.commit();
		}		
	}

	@SuppressWarnings("synthetic-access")
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager", Context.MODE_PRIVATE);
		
		// With no stored status, as before any job has run, UNKNOWN is returned.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("static-method")
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context packageContext, String filename) {
		final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.LOAD", null, packageContext, Audio39302_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		// Max age 0 disables the staleness check, so loads started through this intent accept a
		// file of any age.
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
			
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus stored last, so callers set the failure status
		// before calling this.
		broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

}
