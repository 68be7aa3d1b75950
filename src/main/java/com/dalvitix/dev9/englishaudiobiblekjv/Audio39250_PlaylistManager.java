/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and the intent action
 * picks which one runs. A load reads a file through a PlaylistLoader and checks how old it is. If
 * that succeeds, the playlist goes into the static current slot and AudioService is told. An
 * expand rebuilds the current playlist from four string-array resources with a PlaylistBuilder and
 * can then save it. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll it through the static helpers. Results go out
 * as local broadcasts, and a cancel intent is handled on the main thread in onStartCommand.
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

public class Audio39250_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
		"com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager.";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";
	private static final String SHARED_PREFERENCES_NAME =
		"com.dalvitix.dev9.englishaudiobiblekjv.Audio39250.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS =
		"STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives any one service instance; load and expand replace it, and
	 * setCurrentPlaylist lets other code replace it too.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent; the worker reads it after a load finishes and
	 * before an expand builds anything.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio39250_PlaylistManager()
	{
		// The name passed to IntentService labels its worker thread.
		super(Audio39250_PlaylistManager.class.getSimpleName());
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
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; a running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the current job. The cancel intent is still queued, and
		// onHandleIntent then does nothing with it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename never reaches the loader; it ends as ERROR_LOADING
				// with an error broadcast.
				if (filename != null && ! "".equals(filename))
				{
					Playlist playlist =
						loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null playlist means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING. The broadcast carries that status so receivers can tell a
						// stale file from a missing one.
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast message
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is replaced before the broadcast goes out, so
								// receivers calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Broadcast message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Reads the static once into a local, so the whole expand works on one snapshot
				// even if another thread replaces the current playlist.
				Playlist currentPlaylistShallowClone =
					currentPlaylist;
				if (currentPlaylistShallowClone != null)
				{
					String playlistId =
						currentPlaylistShallowClone.id;
					// These ids default to 0, which is not a valid resource, so callers must
					// supply all four arrays.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding =
						false;
					// Saving is considered only when the filename is not empty; savePlaylist
					// rejects a null name later.
					if (! "".equals(filename))
					{
						saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistShallowClone.id);
						return;
					}
					else
					{
						if (currentPlaylistShallowClone != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder starts from the current playlist's id and title, and
								// the lines below copy its remaining metadata so that only the
								// tracks change.
								expander = new Playlist.PlaylistBuilder(currentPlaylistShallowClone.id, currentPlaylistShallowClone.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.category = currentPlaylistShallowClone.category;
									expander.description = currentPlaylistShallowClone.description;
									expander.author = currentPlaylistShallowClone.author;
									expander.imageUrl = currentPlaylistShallowClone.imageUrl;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Covers a cancel that arrived while the tracks were being built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// EXPANDED is set before AudioService and the receivers hear about the
							// new playlist.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null)
							{
								// Broadcast message.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// The save runs on the same worker thread after the broadcast, so its
							// SAVED or ERROR_SAVING status replaces EXPANDED.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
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
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist currentPlaylistShallowClone =
					currentPlaylist;
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				savePlaylist(currentPlaylistShallowClone, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough, and sets FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status unchanged and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so a slow read does not add to the age.
				// Example: with a one-day limit (86,400,000 ms) and a file stamped 25 hours
				// earlier, the age is 90,000,000 and the status becomes STALE.
				long currentTimestamp = System.currentTimeMillis();
				loader.load(this, filename);

				if (! loader.isCancelled() && ! loader.hasFailed())
				{
					long age = currentTimestamp - loader.timestamp;
					// A limit of 0 or less turns the age check off (createLoadIntent passes 0). A
					// negative age, meaning a timestamp in the future, counts as stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A success returns early after broadcasting. A null playlist, a null or empty name, or an
		// IOException all fall through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			// Save playlist.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Stores the status both in memory and in preferences. commit writes synchronously, so a
	 * getStatus call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs =
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor =
				sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reads only the preferences, so any context can query the status without a service instance;
	 * it is UNKNOWN until the service first writes one.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(SHARED_PREFERENCES_KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * True only while an expand is between its start and its outcome.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}
	/**
	 * The maximum age is 0, which skips the staleness check, so any file that reads successfully
	 * loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent startIntent = new Intent(ACTION_LOAD
			, null
			, context
			, Audio39250_PlaylistManager.class);
		startIntent.putExtra(
			Audio39250_PlaylistManager.EXTRA_FILENAME
			, filename);
		startIntent.putExtra(
				Audio39250_PlaylistManager.EXTRA_MAX_AGE_MILLISECS
				, 0L);
		return startIntent;
	}

	/**
	 * The status extra is whatever the last setStatus call stored; the filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast message
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Lets receivers match the broadcast actions, all of which start with this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
