/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved playlist file and keeps
 * it only when it is fresh enough. An expand rebuilds the current playlist with tracks from four
 * string-array resources, and a save writes the current playlist to a file. The static
 * currentPlaylist passes work between steps: load and expand replace it, and expand and save read
 * it, so a load or setCurrentPlaylist must come first. Every step records its status in shared
 * preferences, where the static helpers read it.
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

public class Audio39284_PlaylistManager extends IntentService {

  public static final String ACTION_PREFIX =
        "com.dalvitix.dev9.englishaudiobiblekjv.Audio39284.PlaylistManager.";
  private static final String INTENT_PREFIX =
        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";
  private static final String PREFS_NAME =
        "com.dalvitix.dev9.englishaudiobiblekjv.Audio39284.PlaylistManager";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Preference key under which setStatus stores the status name and from which getStatus reads it
   * back.
   */
  public static final String BROADCAST_PREF_PLAYLIST_STATUS = "STATUS";

  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String EXTRA_PLAYLIST_FILENAME = INTENT_PREFIX + "extra.FILENAME";
  public static final String EXTRA_PLAYLIST_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_PLAYLIST_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Read as a long. A value of 0 or less turns off the staleness check in loadPlaylist, and
   * ACTION_LOAD uses one day when the extra is absent.
   */
  public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_STATUS = INTENT_PREFIX + "extra.STATUS";

  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Each is replaced for every job; onStartCommand and onDestroy reach them from the main thread
   * to stop work that the worker is running.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * In-memory copy of the last status written to preferences; broadcasts report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio39284_PlaylistManager() {
    super("Audio39284_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While SAVING, playlistLoader is the one savePlaylist created, so it is left alone; otherwise
    // a pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() || playlistLoader.isRunning()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here because onStartCommand runs at once on the main thread, while
      // onHandleIntent would only see it after the running job ends.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }

    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // defaults to one day
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
              DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips loading and ends as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Checked after the load returns, so a cancel that arrived during the load reports
          // CANCELLED_LOADING rather than a not-loaded result.
          if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          // The status extra tells receivers why no playlist came back: NOT_FOUND, STALE,
          // ERROR_LOADING, or whatever loadPlaylist left.
          if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcast);
          } else if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast goes out, so receivers can fetch it via
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String playlistId = playlist.id;
        // Each id defaults to 0 when its extra is missing, so the caller must supply all four
        // resource ids.
        final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it and broadcasts
        // ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            // The builder keeps the id, title and other metadata of the current playlist and
            // replaces only its tracks.
            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (playlistExpander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);

              playlistExpander.description = playlist.description;
              playlistExpander.category = playlist.category;
              playlistExpander.author = playlist.author;
              playlistExpander.imageUrl = playlist.imageUrl;

              // The four arrays are passed together as parallel lists of files, titles,
              // descriptions and track types.
              expandedPlaylist = playlistExpander
                    .addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Tested before the result, so a cancelled build reports CANCELLED_EXPANDING instead of
        // ERROR_EXPANDING.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService receives the expanded playlist before the broadcast and before any save.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcast);
          }

          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment; savePlaylist reports an error if it
        // is null.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Loads the file and returns the playlist only when it is fresh, setting the status to FRESH,
   * STALE, NOT_FOUND or ERROR_LOADING. It returns null in every other case.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {
        // Taken before the load so the age is measured against the moment loading began.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        // A cancelled load returns null with the status still LOADING; the caller then turns it
        // into CANCELLED_LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // With the one-day default of 86,400,000 ms, a file stamped two days ago has an age of
        // 172,800,000 and is STALE. A timestamp in the future gives a negative age and is also
        // stale.
        final long mediaMetaDataAge = now - playlistLoader.timestamp;
        if (maxAgeMillisecs > 0
              && (mediaMetaDataAge < 0 || mediaMetaDataAge > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Any failure, whether a null playlist, a null or empty filename, or an IOException, ends as
   * ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the field used by loads, which is why onDestroy does not cancel the loader
      // while the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;

          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so getStatus readers see the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    final SharedPreferences settings =
          getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor prefsEditor = settings.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(BROADCAST_PREF_PLAYLIST_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences settings =
          context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(BROADCAST_PREF_PLAYLIST_STATUS)) {
      status = PlaylistStatus.valueOf(settings
            .getString(BROADCAST_PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 disables the staleness check, so this load accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String queueFilename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context,
          Audio39284_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, queueFilename);
    loadIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Carries the current status name so receivers can tell which step failed; the filename and id
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }
}
