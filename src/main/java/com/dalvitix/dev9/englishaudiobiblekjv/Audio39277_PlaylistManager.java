/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a playlist file and rejects it as
 * STALE when its timestamp is too old or in the future. EXPAND builds a larger playlist from
 * string-array resources on top of the current one and can then save it, and SAVE writes the
 * current playlist. The current playlist lives in a static field, so each request builds on what
 * an earlier one left. Every step records a PlaylistStatus in a field and in shared preferences,
 * which the static helpers read from other contexts.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static com.dalvitix.dev9.englishaudiobiblekjv.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist file
 * operations in a service on a separate handler thread.
 */
public class Audio39277_PlaylistManager extends IntentService
{
	
	/**
	 * Kept in fields so that a CANCEL in onStartCommand, or onDestroy, can reach the loader or
	 * builder the worker thread is running; volatile because those callbacks run on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; read after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE act on whatever a prior LOAD,
	 * EXPAND or setCurrentPlaylist left here, and may find null.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Broadcasts read this field for their STATUS extra, so it must be set before any broadcast
	 * that reports it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	public Audio39277_PlaylistManager()
	{
		super("Audio39277_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader running during a save is left alone, so shutting down mid-save does not cancel
		// the write; a running builder is cancelled either way.
		if (status != SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int
			startId)
	{
		// IntentService calls this on the main thread before queueing the intent, so a CANCEL
		// takes effect while onHandleIntent is still busy with an earlier request.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @param intent  the Intent that was used to start this service
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
				
				// Defaults to 24 hours, 86,400,000 ms, when the extra is absent; createLoadIntent
				// sends 0, which turns the age check off.
				final long taskMaxAgeMillisecs = intent.getLongExtra
						("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				// An empty name is still non-null, so broadcastError adds it as the FILENAME
				// extra; a null name is left out.
				if (filename == null || "".equals(filename))
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, taskMaxAgeMillisecs);
				
				
				// Checked before the result, so a cancel seen through the flag, the loader or the
				// builder wins even when a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Change the status to CANCELLED_LOADING (overriding
					// whatever status was assigned) and broadcast an
					// error accordingly.
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				 {
					 if (playlist != null)
					 {
						 final Intent broadcastIntent = new Intent();
						 broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_LOADED");
						 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 // Published before the broadcast so receivers calling getCurrentPlaylist
						 // already see the new playlist.
						 currentPlaylist = playlist;
						 broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
						 broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						 broadcaster.sendBroadcast(broadcastIntent);
					 }
				 }
				else
				{
					// Broadcast the error that caused loadPlaylist() to
					// return null.
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS",
							status
									.name());
					broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(EXPANDING);
				// Read once, so the whole expansion uses one base; basePlaylistId keeps its id for
				// the error broadcasts below.
				final Playlist playlist = currentPlaylist;
				final String basePlaylistId = playlist != null
						? playlist.id : null;
				if (playlist != null)
				{
					final int filesArrayResId =
							intent.getIntExtra
									("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId =
							intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId =
							intent
									.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String expandedFilename =
							intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
					// Saving needs the boolean extra and a filename other than the empty string; a
					// missing filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(expandedFilename)
									&& intent
									.getBooleanExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
	
					Playlist expanded = null;
					// Only the flag can be checked here because the new builder does not exist
					// yet; a cancel after this point is seen through expander below.
					if (cancelled)
					{
						// Change the status to CANCELLED_EXPANDING (overriding
						// whatever status was assigned) and broadcast an
						// error accordingly.
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before building so a CANCEL can call
							// expander.cancel while addTracks and build run; the builder starts
							// from the base id and title, and the lines below copy description,
							// category, author and image URL.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist
									.title);
							if (expander != null)
							{
								final String[] filenames = res
										.getStringArray(filesArrayResId);
	
								final String[] titles = res
										.getStringArray(titlesArrayResId);
	
								final String[] descriptions = res
										.getStringArray(descriptionsArrayResId);
	
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist.description;
								builder.category = playlist.category;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
									expanded = builder.addTracks
											(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build wins over any result, and the error names the base
					// playlist's id.
					if (expander != null && expander.isCancelled())
					{
						// The expansion was cancelled while it was running.
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (expanded != null)
					{
						setStatus(EXPANDED);
						
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then to SAVED or ERROR_SAVING, each with its own broadcast.
							savePlaylist(expanded, expandedFilename);
						}
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(SAVING);
				// Saves whatever is current; with no playlist, or a null or empty filename,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME");
	
				savePlaylist(playlist, filename);
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.CANCEL".equals(action))
			{ }
		}
	}
	
	/**
	 * Reads the header, checks the file's age, and reads the playlist only if it is fresh. Returns
	 * null when the file is stale, missing, failed or cancelled. Status is then STALE, NOT_FOUND
	 * or ERROR_LOADING, or is left at LOADING on a cancel.
	 */
	private Playlist loadPlaylist(String filename, long taskMaxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it CANCELLED while load
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			long mostRecent;
			try
			{
				// Taken before load, so the age is measured from when the request began rather
				// than from when reading ended.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// On cancel this falls through and returns null, with status still LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with the 24-hour default of 86,400,000 ms and a file stamped
					// 90,000,000 ms ago, mostRecent is 90,000,000, over the limit, so status
					// becomes STALE and null is returned; a stamp 5,000 ms in the future gives
					// -5,000 and is also STALE.
					mostRecent = now - loader.timestamp;
					if (
						// a non-positive maximum age never expires
						taskMaxAgeMillisecs > 0
								&& (
								// the timestamp on the playlist file lies in the
								// future, so how stale (or fresh) it is isn't known
								mostRecent < 0
								// the playlist was saved too long ago to be considered
								// fresh enough
								|| mostRecent > taskMaxAgeMillisecs))
					{
						setStatus(STALE);
						return playlist;
					}
						// read the playlist from file if it can be determined to
						// be "recent enough"
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				}
				else if (loader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A failed precondition, or an IOException from save, falls through to the ERROR_SAVING
		// broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(SAVING);
			
			// Replaces the loader field, so a CANCEL from now on marks this save loader rather
			// than an earlier load's.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every change is stored with commit(), which writes synchronously, so getStatus elsewhere
	 * sees it at once. All calls come from the onHandleIntent path on the worker thread.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		
		// The preferences name and the STATUS key must match the ones getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager",
				MODE_PRIVATE);
		// Returns UNKNOWN when nothing was stored; a stored string must name a PlaylistStatus
		// constant, since valueOf throws IllegalArgumentException otherwise.
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs
					.getString("STATUS", UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist skip the freshness test, so files loaded through this
		// intent are never STALE.
		final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.action.LOAD", null, context, Audio39277_PlaylistManager.class);
		intent
				.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", filename);
		intent
				.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the failure status first; a null filename or id
		// leaves that extra out.
		broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS",
				status
						.name());
		if (filename != null)
			broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the prefix used for all <code>Intent</code> and <code>BroadcastReceiver</code> actions.
	 */
	public static String getActionPrefix()
	{
		// Only actions use this prefix. The extra keys start with
		// "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager." and have no Audio39277.
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39277.PlaylistManager.";
	}
}
