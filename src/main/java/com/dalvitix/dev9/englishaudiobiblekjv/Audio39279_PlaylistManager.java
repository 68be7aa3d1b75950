/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and keeps it only if it is recent enough. EXPAND rebuilds the current playlist
 * with tracks from string-array resources and can then save it. SAVE writes the current playlist
 * to a file. Each outcome is sent as a local broadcast, and setStatus records it both in a
 * volatile field and in shared preferences, so the static status helpers can read it from other
 * components. The accepted or expanded playlist is held in a static field shared across the
 * process. CANCEL is handled on the main thread in onStartCommand, which sets flags that
 * onHandleIntent checks after its work returns.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39279_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix returns it to
	 * callers outside the class.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.";
	/**
	 * Extra keys use this separate prefix, which lacks the Audio39279 segment, so receivers must
	 * build extra keys from this string and not from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";
	/**
	 * Shared-preferences file holding the single STATUS key that setStatus writes and getStatus
	 * reads.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Assigned in onCreate; every result goes out through this local manager, so it reaches only
	 * receivers in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; volatile makes the
	 * latest value visible across both threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save; the main thread may mark it cancelled
	 * while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * This flag is only ever set to true, so after a CANCEL, each later LOAD or EXPAND handled by
	 * the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance. EXPAND reads it as its source, LOAD
	 * and EXPAND replace it, and SAVE writes it.
	 */
	private static Playlist currentPlaylist;

	public Audio39279_PlaylistManager()
	{
		super("Audio39279_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio39279_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// a running save is left to finish
		if(status != PlaylistStatus.SAVING)
		{
			// Setting the state directly marks the loader cancelled; loadPlaylist sees this
			// through isCancelled once load returns.
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once even
	 * while onHandleIntent is busy with an earlier intent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(builder != null)
				{
					builder.cancel();
				}

				// The super call below still queues this CANCEL intent, and onHandleIntent then
				// ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued intent on the worker thread. Each branch sets a starting status, does the
	 * work, then sets a final status and broadcasts the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, 60 * 60 * 1000 * 24 = 86,400,000 ms accepts a saved
				// playlist up to one day old; createLoadIntent instead passes 0, which accepts any
				// age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24); // default to one day

				if(filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loadPlaylist returns, so a playlist that
					// loaded before a CANCEL arrived is dropped; a cancelled builder left over
					// from an earlier EXPAND also counts.
					boolean loaderCancelled = loader != null && loader.isCancelled();
					boolean builderCancelled = builder != null && builder.isCancelled();

					if(cancelled || loaderCancelled || builderCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is stored before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist gets the new playlist.
							setCurrentPlaylist(playlist);

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so the id and metadata copied below all come from
				// the same playlist.
				final Playlist playlist = currentPlaylist;

				if(playlist != null)
				{
					Playlist newPlaylist = null;
					final String playlistID = playlist.id;
					// Each resource ID defaults to 0 when its extra is missing, so the caller must
					// supply all four for getStringArray to find the arrays.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the flag; the flag defaults to
					// false, in which case nothing is saved.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistID);

						return;
					}
					else
					{
						final Resources resources = getResources();

						if(resources != null)
						{
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;

							// The new builder keeps the source playlist's id and title, and the
							// lines below copy its description, image URL, author and category;
							// the tracks come from the four arrays.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if(builder != null)
							{
								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								descriptions = resources.getStringArray(descriptionsResID);
								trackTypes = resources.getStringArray(trackTypesResID);

								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								builder.author = playlist.author;
								builder.category = playlist.category;

								// The builder field stays set after build, so a CANCEL that
								// arrives during addTracks or build is detected below through
								// isCancelled.
								newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder wins over a built playlist: the result is dropped and
					// CANCELLED_EXPANDING is reported with the source playlist's id.
					boolean builderCancelled = builder != null && builder.isCancelled();

					if(builderCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistID);
					}
					else if(newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist; the current playlist is
						// replaced just below.
						AudioService.onPlaylistExpanded(newPlaylist);

						if(newPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(newPlaylist);

							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast. It moves status through SAVING
						// to SAVED or ERROR_SAVING, and each end result sends its own broadcast.
						if(save)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistID);
					}
				}
				else
				{
					// With no current playlist to expand, the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Set here as well as inside savePlaylist, so SAVING is recorded even when
				// savePlaylist rejects its arguments at once.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when load neither fails nor is cancelled and the saved timestamp
	 * is within maxAge. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING where
	 * it can.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// The time is taken before load, so the time spent loading does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// With maxAge 86,400,000 and a file saved two hours ago, age is 7,200,000 and
					// the playlist is accepted. A timestamp later than now gives a negative age,
					// which counts as stale unless maxAge is 0 or less.
					final long age = now - loader.timestamp;

					// a max age of zero or less accepts any saved playlist
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a CANCEL arriving during the save marks this save's
			// loader and not an earlier load's.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(broadcast);

				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * commit writes the status synchronously, so getStatus in another component reads the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it works whether or not the service is running; it returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no limit, so a load started by this
	 * intent accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio39279_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * The broadcast carries the current status, so each caller sets the failure status before
	 * calling; a null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		// build error intent and broadcast
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if(playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		localBroadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
