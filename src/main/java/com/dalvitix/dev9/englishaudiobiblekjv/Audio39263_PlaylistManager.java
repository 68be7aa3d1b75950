/*
 * Runs playlist jobs as a background service: load a saved playlist from a file, expand the
 * current playlist with tracks from string-array resources, and save it back. Requests arrive as
 * intents that run one at a time on the service's worker thread, except cancel, which
 * onStartCommand handles at once on the main thread by setting flags and cancelling the loader and
 * builder fields. Each step records its progress through setStatus, which keeps the status both in
 * a field and in SharedPreferences, so other components can read it with the static getStatus
 * helpers. Results go out as local broadcasts, and the static currentPlaylist holds the latest
 * loaded or expanded playlist for the rest of the app.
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

public class Audio39263_PlaylistManager extends IntentService {
	
	/**
	 * The name passed to super is used for the worker thread that runs onHandleIntent.
	 */
	public Audio39263_PlaylistManager()
	{
		super("Audio39263_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager.";
	}
	
	/**
	 * Action and broadcast strings share the prefix from getActionPrefix, so any receiver filters
	 * must use the same prefix.
	 */
	private static final String ACTION_BASE = getActionPrefix() + "action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_BASE = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	private static final String BROADCAST_BASE = getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the loader or builder of the running job so that a cancel request or onDestroy on the
	 * main thread can reach it mid-job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a cancel request. It is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance. It is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader holds the playlist being written, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is caught here rather than in onHandleIntent because queued intents wait for
			// the current job to finish, which would make the cancel arrive too late to stop it.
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
		// Cancel intents are still queued by super, but onHandleIntent does nothing for them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel request wins over any result, so even a playlist that was read is
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent b = new Intent();
						b.setAction(BROADCAST_PLAYLIST_LOADED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before sending so that receivers reading
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						b.putExtra(EXTRA_FILENAME, filename);
						b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(b);
					}
					else
					{
						Intent b = new Intent();
						b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
						// receivers why no playlist came back.
						b.putExtra(EXTRA_STATUS, status.name());
						b.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(b);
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
				final Playlist current = currentPlaylist;
				if (current != null)
				{
					final String playlistId = current.id;
					// Missing resource ids default to 0 and are passed as-is to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the extra set to true and a filename that is
					// not empty. A null filename passes this test and is rejected later by
					// savePlaylist.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (current != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The new builder keeps the current playlist's id and title, and it is
							// stored in the field so that a cancel can stop it during addTracks or
							// build.
							builder = new Playlist.PlaylistBuilder(playlistId, current.title);
							if (builder != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descs = r.getStringArray(descsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								builder.category = current.category;
								builder.description = current.description;
								builder.author = current.author;
								builder.imageUrl = current.imageUrl;
								playlist = builder.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build is detected here, and the built
					// playlist is dropped.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is replaced just after.
						AudioService.onPlaylistExpanded(playlist);
						Intent b = new Intent();
						b.setAction(BROADCAST_PLAYLIST_EXPANDED);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(b);
						// The save runs after the expanded broadcast, so status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfter)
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
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself, and it reports ERROR_SAVING if
				// currentPlaylist or the filename is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when it was read and is fresh, and sets the status to match. For
	 * example, with the default one-day limit of 86,400,000 ms, a file stamped 25 hours ago has
	 * age 90,000,000, so it is STALE and null is returned. A limit of 0 or less turns off the age
	 * check, and a timestamp in the future counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured against when the
				// request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAge = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The playlist is wrapped in a loader that writes it to the file. Because the field is
	 * replaced and status is SAVING, onDestroy leaves this loader alone. A null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent b = new Intent();
				b.setAction(BROADCAST_PLAYLIST_SAVED);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				b.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(b);
				// Returning here skips the shared error steps below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(AUDIO_39263_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(KEY_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper w)
	{
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = w.getSharedPreferences(AUDIO_39263_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS))
		{
			String status = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			pStatus = PlaylistStatus.valueOf(status);
		}
		return pStatus;
	}
	
	static boolean isExpanding(ContextWrapper w)
	{
		return (getStatus(w) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper w)
	{
		PlaylistStatus status = getStatus(w);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper w)
	{
		PlaylistStatus status = getStatus(w);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, c, Audio39263_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any playlist read without error counts
		// as FRESH.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * The current status goes into every error broadcast, while the filename and id are added only
	 * when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(b);
	}
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status.
	 */
	private static final String AUDIO_39263_PLAYLIST_MANAGER = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39263.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
}
