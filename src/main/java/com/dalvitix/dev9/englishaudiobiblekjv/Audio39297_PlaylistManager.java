/*
 * Runs playlist work one request at a time on a background thread: it loads a saved playlist from
 * a file, expands the current playlist with tracks read from string-array resources, and saves it,
 * reporting each outcome through local broadcasts. The playlist being worked on lives in a static
 * field shared by every instance and by callers; a successful load or expand replaces it, and
 * EXPAND and SAVE read it. Each status change is held in a field and also written to private
 * shared preferences, so the static helpers can query progress from any context. CANCEL is handled
 * in onStartCommand on the main thread, where it flags the loader and builder that the worker
 * thread is using.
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

public class Audio39297_PlaylistManager extends IntentService {

	/**
	 * Matches the start of every action and broadcast name used here, but not the extra keys,
	 * which lack the Audio39297 segment.
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager."; }

	/**
	 * Static, so it outlives this service instance; it is set only after a load or expand
	 * succeeds, and before the success broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Kept in fields rather than locals so that main-thread callbacks (onStartCommand, onDestroy)
	 * can cancel the loader or builder the worker thread is using; volatile makes that hand-off
	 * visible across threads.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by CANCEL and never cleared for the life of this instance, so every later LOAD or EXPAND
	 * on the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio39297_PlaylistManager() {
		super("Audio39297_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Used to send the status broadcasts of this service
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is not interrupted, so the file write is allowed to finish; a load
		// is cancelled through its state field.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.store != null)
					&& (this.store.isPending() || this.store.isRunning())) {
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The builder is cancelled whatever the status is.
		if ((this.builder != null)
				&& (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				// A null or empty filename ends the request with ERROR_LOADING. No FILENAME extra
				// is sent for null, because broadcastError skips null values.
				if ((filename != null) && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loading ends, so a playlist that did load is
				// discarded if a cancel arrived meanwhile.
				if (this.cancelled
						|| (this.store != null && this.store.isCancelled())
						|| (this.builder != null && this.builder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					final Playlist playlist = loadedPlaylist;
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending the broadcast, so receivers that read
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Reached with status STALE, NOT_FOUND or ERROR_LOADING. The status name is
					// sent so receivers can tell these cases apart.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier LOAD or setCurrentPlaylist; without
				// one the request ends with ERROR_EXPANDING and no playlist id.
				final Playlist incompletePlaylist = currentPlaylist;
				String currentPlaylistId = null;
				if (incompletePlaylist != null) {
					currentPlaylistId = incompletePlaylist.id;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// Each id defaults to 0 when its extra is absent, so callers must supply all four
				// string-array ids.
				final int filesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				// Saving needs both the flag and a non-empty filename. For example, a filename of
				// "" gives false even when the flag is true. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean persistAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, incompletePlaylist.id);
					return;
				}
				else if (incompletePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field before the long addTracks/build call so that CANCEL
						// can stop it. The description, category, author and image URL are copied
						// from the playlist being expanded.
						this.builder = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
						if (this.builder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							this.builder.description = incompletePlaylist.description;
							this.builder.category = incompletePlaylist.category;
							this.builder.author = incompletePlaylist.author;
							this.builder.imageUrl = incompletePlaylist.imageUrl;
							final Playlist.PlaylistBuilder playlistbuilder = this.builder;
							playlist = playlistbuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before the result is used, so a playlist built while a cancel was
				// arriving is dropped.
				if ((this.builder != null) && this.builder.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
					return;
				}
				else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so listeners see the status go from
					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (persistAfterExpanding) {
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
					return;
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING; after a cancelled load the status
	 * stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		this.store = new Playlist.PlaylistLoader();

		if (this.store != null) {
			try {
				// Captured before the read, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				this.store.load(this, filename);
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					// Example: with a one-day limit (86,400,000 ms) and a file saved two days
					// earlier, age is 172,800,000, which exceeds the limit and gives STALE. A
					// timestamp later than now gives a negative age, which is also stale.
					final long age = now - this.store.timestamp;
					// A non-positive maximum age accepts any saved playlist
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent updates currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.store.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Any failure falls through to the lines after the if: null playlist, null or empty filename,
	 * or an IOException while writing. Each ends with ERROR_SAVING and an ERROR broadcast; only a
	 * completed write returns early with PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces any loader kept from a previous load. onDestroy does not cancel it
			// while the status is SAVING.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					this.store.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the service has
	 * handled any request.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns off the staleness check, so a LOAD built here accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent result = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.LOAD", null, context, Audio39297_PlaylistManager.class);
		result.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", playlistFilename);
		result.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Carries the current status name, so setStatus must be called before this for receivers to
	 * see the cause.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS", this.status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
