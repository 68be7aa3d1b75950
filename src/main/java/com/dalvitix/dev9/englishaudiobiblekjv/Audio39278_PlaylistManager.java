/*
 * Runs playlist jobs on the IntentService worker thread. A load request reads a saved playlist and
 * checks its age. An expand request builds a full track list from string-array resources on top of
 * the current playlist. A save request writes the current playlist to a file. Each step stores a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through the static helpers. Each result goes out as a local broadcast, and AudioService
 * is told about loaded or expanded playlists. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the running loader or builder while onHandleIntent is still busy.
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
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts. The current status is also stored in the
 * shared preferences.
 */
public class Audio39278_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Process-wide playlist that expand and save use as their input. The broadcast helpers replace
	 * it just before sending, so a receiver calling getCurrentPlaylist sees the new playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread. broadcastError reads it, so callers must set the status before reporting an
	 * error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set only from onStartCommand on the main thread. The expand branch checks it before
	 * building, and the load branch checks it after loadPlaylist returns.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the playlist being written, so it is not flagged as
		// cancelled. Only a loader that is still loading gets cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued. IntentService
			// handles queued intents one at a time, so waiting for onHandleIntent would let the
			// current load or expand finish first.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
	
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null)
				{
					builder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here and later reaches the empty ACTION_CANCEL branch
		// of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio39278_PlaylistManager()
	{
		super("Audio39278_PlaylistManager");
	}
	
	/**
	 * Every ACTION_* string below starts with this prefix: action.* for requests and broadcast.*
	 * for replies.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager.";
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String playlistId = null;
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives one day, and 0 turns the age check off. createLoadIntent
				// passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// The error broadcast carries a filename extra only when the name is non-null, so
				// a null name sends only the status.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is judged after the load returns. Any of the three flags turns
					// the result into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						}
						else
						{
							// Here status holds whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastPlaylistNotLoaded(status, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = Audio39278_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					
					// All four array ids default to 0, so callers must supply every one of them
					// for getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the save flag is set, savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any resource work, and the method returns at once without
					// creating a builder.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it while addTracks and build run.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (builder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								builder.description = currentPlaylist.description;
								builder.category = currentPlaylist.category;
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled during the build wins over a playlist that build still
					// returned.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// The status is EXPANDED while AudioService is told.
							// broadcastPlaylistExpanded also makes this the current playlist
							// before an optional save moves the status on to SAVING and then SAVED
							// or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is given the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);
							
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again. If there is no current playlist or the filename
				// is null or empty, it reports ERROR_SAVING instead.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist currentPlaylist = Audio39278_PlaylistManager.getCurrentPlaylist();
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);	
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist loadedPlaylist = null;

		// Kept in the field so a cancel request can set its state from the main thread while load
		// is blocked.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from when the request
				// started. Example: timestamp 1,000 and now 90,000,000 give an age of 89,999,000.
				// That is above the one-day limit of 86,400,000, so the result is STALE.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMilliSecs = currentMillis - loader.timestamp;
					
					// A zero or negative limit skips the check. A negative age means the timestamp
					// lies in the future, and it also counts as stale.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only the fresh path builds a Playlist. A stale file returns null and
						// leaves STALE for the not-loaded broadcast.
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean saved = false;
		
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saving goes through a PlaylistLoader wrapping the playlist. Because the status is
			// SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					// SAVED and the ACTION_SAVED broadcast happen only when save returns without
					// throwing.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
				}
			}
		}
		
		// Bad arguments and IOException both end here, with exactly one ERROR_SAVING broadcast.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// commit writes synchronously, which is acceptable on the worker thread. It means a
		// getStatus call from another component made right after this one already sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status rather than the field, so any component can call it without a
	 * service instance. It returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the other helpers, this compares the stored status, so it reflects the last step any
	 * request reached.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// With a max age of 0, the load skips the staleness check, so a successful read always
		// ends FRESH.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio39278_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		if (loadedPlaylist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers of ACTION_PLAYLIST_LOADED find this playlist through
			// getCurrentPlaylist.
			setCurrentPlaylist(loadedPlaylist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so its meaning depends on the setStatus call that came
		// just before it.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private static final String ACTION_LOAD = Audio39278_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_PLAYLIST_LOADED = Audio39278_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = Audio39278_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_EXPAND = Audio39278_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_PLAYLIST_EXPANDED = Audio39278_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = Audio39278_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_SAVED = Audio39278_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_CANCEL = Audio39278_PlaylistManager.getActionPrefix() + "action.CANCEL";

	private static final String ACTION_ERROR = Audio39278_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix without the class number, so senders and receivers must use
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared-preferences file and key that setStatus and getStatus both use. The stored value is
	 * the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39278.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
}
