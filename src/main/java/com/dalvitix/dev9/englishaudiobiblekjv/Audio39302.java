/*
 * Shows an audio playlist in a RecyclerView with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through a bound AudioService. Local broadcasts
 * report events. Those from AudioService update the bar, and those from Audio39302_PlaylistManager
 * deliver playlists that it loaded from a JSON file or expanded from resource arrays. A playlist
 * whose resource arrays are not expandable is instead built directly in onCreate. The activity and
 * the service can end up sharing one Playlist object, so index, order and mode changes made here
 * are seen by the service. Shuffle and repeat modes live in a named SharedPreferences file, while
 * the list scroll position lives in the activity's own preferences. The lifecycle order matters:
 * onCreate sets up views and the playlist, onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them again.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button and serves as both the
 * item-click and the context-menu listener of PlaylistAdapter, so the adapter is built with this
 * passed three times.
 */
public class Audio39302 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	//
	// Constants
	//

	final static String TAG = "Audio39302";

	/**
	 * Builds its result by concatenation: "Audio" lowercased plus "_" plus "event" gives
	 * "audio_event".
	 */
	private static String analyticsEventName() { return "Audio".toLowerCase() + "_" + "event"; }

	/**
	 * Name of the shared preferences file returned by getAudioPrefs, which holds only the shuffle
	 * and repeat modes. The list index and track state go to the separate per-activity store from
	 * getPreferences.
	 */
	private static final String PREFS = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";
	/**
	 * The two mode keys store enum names, such as "SHUFFLE" or "ALL_TRACKS", which loadShuffleMode
	 * and loadRepeatMode turn back into values with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so that the track info
	 * dialog, the title text and the refresh state survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * This key holds the refreshSpinning flag, meaning the spinner was requested before the
	 * refresh menu item existed and must start once onCreateOptionsMenu creates it.
	 */
	private static final String REFRESH_ACTION_READY = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Context menu groups; the sound groups also serve as permission request codes

	private static final int SET_RINGTONE_GROUP = 1;
	private static final int SET_NOTIFICATION_GROUP = 2;
	private static final int SET_ALARM_GROUP = 3;

	private static final int SHARE_GROUP = 4;

	private static final int TRACK_INFO_GROUP = 6;

	/**
	 * Menu items in these groups use the playlist position as their item id, so
	 * onContextItemSelected takes the action from the group and the track from the id.
	 */
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int PLAY_ITEM_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int STOP_AND_RESET_GROUP = 18;
	private static final int DELETE_CACHE_FILE_GROUP = 19;

	/**
	 * Ids for the managed dialogs. The loader dialog is shown while metadata is fetched and is
	 * removed before the info dialog is shown with the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_LOADER_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen, which onActivityResult matches in order
	 * to retry a pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	//
	// Static members
	//

	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * whether it is enabled for this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	//
	// Fields
	//

	private int controlsBackgroundColor;
	/**
	 * Mirrors the last text given to setTrackTitleText, even when the title view is missing.
	 * Several handlers compare it with the no_track string to decide whether to overwrite the
	 * title, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected runs and set to null again in onDestroy, so every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver playerReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the download and delete actions fall back to starting AudioCacheService
	 * with intents instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop. Its loops check isCancelled, so a cancel stops the scan
	 * between items.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for the info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description scroll view. It is restored through a post in
	 * onPrepareDialog and reset to 0 whenever new track info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being loaded. It is parcelled into the saved state so that a recreated
	 * activity can restart the loader for it.
	 */
	AudioItem pendingItem;
	/**
	 * Current info-loading task. The loader dialog's cancel listener cancels it, and onDestroy
	 * cancels it as well.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so that a write is visible across threads. isNewInvalidUrl compares item
	 * URIs against it to choose between fetching stream info and showing empty info.
	 */
	volatile String lastInvalidInfoUrl;
	/**
	 * True when Playlist.isExpandable accepts the track resource arrays. It turns on the refresh
	 * action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the service and the playlist are available, and the
	 * flag is cleared after that one use.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so that
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it.
	 * onPrepareDialog fills the dialog only while this is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist on screen. onServiceConnected may replace it with the service's own instance
	 * when both describe the same playlist, after which the two share state.
	 */
	private Playlist currentPlaylist;
	private MetadataLoader metadataTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ListNames.getName to build the fallback share text when no now-playing text is
	 * available.
	 */
	int trackIndex = -1;
	/**
	 * Holds a context-menu sound request across the permission dialogs and the settings screen. A
	 * value of -1 means no request is pending, and each outcome resets both fields to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast is kept and reused, so a new message replaces the text of the previous one instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play and pause buttons, the title and the time views. applyColors replaces it
	 * when a theme primary color or an explicit color is available.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Together these stop onStart from calling bindService again while a bind is pending or
	 * already done. onStop clears both after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * These flags gate the sound items both when the context menu is built and when one of its
	 * items is handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the share item in the context menu; shareActionEnabled decides whether
	 * the options menu shows share as an action or removes it.
	 */
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled on every blinker tick to alternate the visibility of the current-time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper. Work
	 * posted from the info tasks therefore touches views on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none. It is consumed, then reset to
	 * -1, by onServiceConnected or refreshPlaylistAdapter, whichever finds both the service and
	 * the playlist first.
	 */
	private int autoPlayTrack = -1;

	//
	// Classes
	//

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Every piece of activity state the task touches is reached through owner, so owner must
		 * be set before execute.
		 */
		Audio39302 owner;

		/**
		 * Runs on the UI thread. The adapter is refreshed only when the scan changed something and
		 * the task was not cancelled meanwhile.
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			boolean itemsChanged = ((Boolean)o).booleanValue();

			if((!isCancelled()) && (itemsChanged) && (owner.recyclerView != null))
			{
				RecyclerView.Adapter a = owner.recyclerView.getAdapter();

				if(a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Reconciles each tracked cache entry of the current playlist with the disk and with the
		 * playback service. Cached entries whose file is gone lose their cached flag, and finished
		 * downloads are flagged or reset. Queued entries start downloading when auto-download is
		 * on, and the playing item gets a PLAYING, STREAMING or PAUSED status.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = owner.currentPlaylist;
			boolean itemsChanged = false;

			if((playlist != null) && (owner.audioCacheService != null))
			{
				// Both settings are read once per scan, so a change made while the scan runs is
				// picked up by the next scan.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(owner.audioService != null)
				{
					// When this playlist is not the one the service holds, currentItem is
					// AudioItem.empty(), so isSameAs below still receives an item to compare with.
					boolean isPlaylistPlaying = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = owner.currentPlaylist.size();

					for(int i = 0; (i < numItems) && (!isCancelled()); i++)
					{
						AudioItem item = owner.currentPlaylist.getItem(i);

						if(item != null)
						{
							String itemUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Items the cache service does not track skip the cache checks, but
							// they can still receive a playback status further down.
							if(owner.audioCacheService.isTracked(itemUrl))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem(itemUrl);

								if(ci.cached)
								{
									// A cached entry stays valid only while caching is enabled and
									// its file exists. With caching turned off or the file gone,
									// the flag is cleared.
									if(!(cacheEnabled && owner.isCacheFileReady(ci.fileName)))
									{
										// Either the cache file or cache directory need changed

										owner.audioCacheService.setFlag(itemUrl, false);
										itemsChanged = true;
									}
								}
								else if(ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download becomes cached only if its file is on
									// disk and caching is on; otherwise it goes back to NONE.
									// Either way the row changed.
									if(cacheEnabled && owner.isCacheFileReady(ci.fileName))
									{
										owner.audioCacheService.setFlag(itemUrl, true);
									}
									else
									{
										owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}

									itemsChanged = true;
								}

								CacheItem.CacheState cacheState = ci.state;

								// With auto-download on, queued entries are started, except live
								// streams and items that are not downloadable. Otherwise an entry
								// still marked PLAYING or STREAMING that is not the service's
								// current item, or that belongs to a playlist the service does not
								// hold, is set to STOPPED.
								if((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.download(item.uri);
									}
								}
								else if(((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING))
									&& (!isPlaylistPlaying || !isCurrentItem))
								{
									// Stop playing it in the cache service

									owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}

							// The service's own current item gets its status from the live player
							// state: STREAMING or PLAYING while it plays, PAUSED while it is
							// paused.
							if((isPlaylistPlaying) && (isCurrentItem))
							{
								if(owner.audioService.isPlaying())
								{
									if(owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// When the player is neither playing nor paused, the item's
									// status is left alone and the row does not count as changed.
									if(!owner.audioService.isPaused())
									{
										continue;
									}

									owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
								}

								itemsChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService only the disk is reconciled, and no PLAYING,
					// STREAMING or PAUSED status is assigned.
					int numItems = owner.currentPlaylist.size();

					for(int i = 0; (i < numItems) && (!isCancelled()); i++)
					{
						AudioItem item = owner.currentPlaylist.getItem(i);

						if(item != null)
						{
							String itemUrl = item.uri;

							if(owner.audioCacheService.isTracked(itemUrl))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem(itemUrl);

								if(ci.cached)
								{
									// A cached entry whose file is still usable needs no change,
									// so the loop moves on without marking the list changed.
									if(cacheEnabled && owner.isCacheFileReady(ci.fileName))
									{
										continue;
									}

									owner.audioCacheService.setFlag(itemUrl, false);
								}
								else
								{
									// Only entries in the DOWNLOADED state need promoting. All
									// other non-cached entries are skipped here.
									if(ci.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if(cacheEnabled && owner.isCacheFileReady(ci.fileName))
									{
										owner.audioCacheService.setFlag(itemUrl, true);
									}
									else
									{
										owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}

								itemsChanged = true;
							}
						}
					}
				}
			}
			else if(owner.currentPlaylist != null)
			{
				AudioCacheService acs = owner.audioCacheService;
			}

			return(new Boolean(itemsChanged));
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast from AudioService is dropped unless the service holds the same playlist as
	 * this screen, so playback of another playlist cannot change this transport bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Received broadcast from AudioService

			String action = intent.getAction();

			// This check runs before the action is read, so position, text and error updates are
			// also ignored for other playlists.
			if(!isCurrentPlaylistPlaying())
			{
				return; // Not the current playlist
			}

			// The state extra is parsed with PlaybackState.valueOf, which throws
			// IllegalArgumentException for a name that is not a constant and a
			// NullPointerException when the extra is missing.
			if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");

				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// While preparing, the bar shows the pause button, a steady time label at
					// 0:00, a zeroed seek bar and the service's now-playing text.
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					// On stop the title is blanked, unless it already shows the no_track text,
					// which is left in place.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						if((statusText != null)
							&& (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitleText("");
						}

						break;
					}
					// updatePlaybackUi reloads the duration and position and starts the
					// once-per-second progressUpdater.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// On pause the play button returns and the current time starts blinking until
					// another state arrives.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}

				// Every state change also refreshes the list, so the rows can show which track is
				// playing, paused or stopped.
				RecyclerView.Adapter a = recyclerView.getAdapter();

				if(a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPosition;
					String timeText;

					// The seek position arrives in the same units that TimeFormatter.format and
					// the seek bar use. A missing extra reads as 0.
					seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					timeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeText);
				}
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no_track string. A real text that arrives
				// while the service is stopped is blanked instead, unless the title already shows
				// no_track, which matches the Stopped case above.
				if((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if((audioService != null)
					&& (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
				{
					nowPlaying = "";
				}

				setTrackTitleText(nowPlaying);
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title text until the next title update, and a
				// null message is ignored.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");

				if(errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylistFromFile,
	 * expandPlaylist and savePlaylistFile send to the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist loadedPlaylist;

			if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If we're already playing the loaded playlist, don't restart from track 0

				boolean wasPlaying = ((audioService != null)
					&& ((audioService.getPlaylist() == null) ? true
						: audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				// wasPlaying above is computed against the old currentPlaylist before it is
				// replaced, and it is also true when the service has no playlist at all. The saved
				// shuffle and repeat preferences then override whatever modes the loaded playlist
				// carries.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				loadedPlaylist = Audio39302_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					// Replacing the playlist before syncServicePlaylist lets the service's current
					// track be found in the new list, so playback does not restart from track 0.
					currentPlaylist = loadedPlaylist;

					// Restore saved preferences

					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistAdapter();
					updateModeButtons();

					// The loaded playlist is written back through the manager, carrying the
					// restored modes.
					savePlaylistFile();

					// The service gets the new instance and its retry counter is reset, so later
					// track changes come from the reloaded list.
					if(wasPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}

					// Done after the swap so that the seek bar, buttons and title reflect the
					// reloaded playlist, with blinking resumed if the service is paused.
					updatePlaybackUi();

					// Update display in case the service was paused

					if((audioService != null) && (isCurrentPlaylistPlaying())
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a usable saved playlist, a fresh one is built from the resource arrays
				// through the manager's EXPAND action.
				expandPlaylist();
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If we're already playing the loaded playlist, don't restart from track 0

				boolean wasPlaying = ((audioService != null)
					&& ((audioService.getPlaylist() == null) ? true
						: audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				// This handles the result of an expansion in the same way as a load, but with no
				// explicit save, because expandPlaylist asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				loadedPlaylist = Audio39302_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;

					// Restore saved preferences

					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistAdapter();
					updateModeButtons();

					if(wasPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}

				// The spinner is stopped even when the manager returned no playlist, so the
				// refresh icon stops spinning on every expansion result.
				stopRefreshSpinner();
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");

				if(statusString != null)
				{
					// The status name is parsed with valueOf, so a name that is not a
					// PlaylistStatus constant throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch(status)
					{
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						// Only an expansion error has visible work here: it stops the spinner that
						// expandPlaylist started.
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Binding makes the service usable. The service's playlist is reconciled with ours, any
	 * pending auto-play request runs, and the mode buttons are refreshed.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service reference comes from the shared ServiceBinder, and the null checks that
			// follow allow it to be null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Called first so that a service already playing this playlist shows its position and
			// title right away.
			updatePlaybackUi(); // If the service is playing music, update our UI

			// If the service is paused, show the blinker

			if((audioService != null) && (isCurrentPlaylistPlaying())
				&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			// Check if the service already has an active playlist

			if((currentPlaylist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service that already holds a non-empty playlist keeps it. If that playlist is
				// the same as ours, its instance is adopted so the activity and the service share
				// index and order. Otherwise the service receives our playlist, with auto-resume
				// turned off.
				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if(currentPlaylist.isSamePlaylist(servicePlaylist))
					{
						currentPlaylist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						// Refresh adapter with new active playlist

						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();

						if(a != null)
						{
							a.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service doesn't have a playlist

					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launch intent wins over the generic auto-play of
				// track 0, and both requests are cleared so that a later reconnect does not replay
				// them.
				if(autoPlayTrack >= 0)
				{
					// Play the requested track

					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The mode buttons are refreshed whether or not a playlist was present.
			updateModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The cache service is switched to the shared "audio_cache.dat" file, and the name of
			// this activity's own file, TAG plus "_cache.dat" (that is "Audio39302_cache.dat"), is
			// then passed to mergeAndDelete.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(TAG + "_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			metadataTask = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. stopBlinking stops the
	 * timer and forces the label back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if(timeCurrentView == null)
				return;

			// The view is set from the old value of blinkVisible before the flag is flipped, so
			// the label alternates visibility on each tick.
			if(blinkVisible)
				timeCurrentView.setVisibility(View.VISIBLE);
			else
				timeCurrentView.setVisibility(View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Updates the seek bar and time label once, then reposts itself after 1000 ms while the
	 * service is playing. The chain ends after a tick that finds playback stopped, a null service
	 * or a null seek bar, and onStop nulls the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if(audioService == null)
				return;

			if(seekBar != null)
			{
				// A position of -1 still reaches setProgress, which clamps it to the bar's
				// minimum, while the label is written as 0:00.
				int position = audioService.getPosition();

				if(position != -1)
				{
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
				else
				{
					seekBar.setProgress(position);
					String timeText = "0:00";
					setCurrentTimeText(timeText);
				}

				if(audioService.isPlaying())
				{
					// Posted on the seek bar, so the next tick runs on the UI thread.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Only drags made by the user move playback, and only when the service holds this playlist;
	 * updates set by code are ignored here.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if(fromUser)
			{
				if(audioService != null)
				{
					if(isCurrentPlaylistPlaying())
					{
						audioService.seekTo(progress);
					}

					// The label follows the thumb even when seekTo is skipped because the service
					// holds another playlist.
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	//
	// Methods
	//

	@Override
	protected final boolean isHelperEnabled()
	{
		// The "none" argument is passed unchanged to the shared helper's isEnabled check.
		return(activityHelper.isEnabled(this, "none"));
	}

	@Override
	public final String[] getActivityClasses() { return(getResources().getStringArray(R.array.activity_000_classes)); }

	@Override
	protected final String getActivityType() { return("Audio"); }

	@Override
	protected final String getActivityTitle() { return(getString(R.string.Audio39302_activity_title)); }

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and the list first, then restores the saved dialog and refresh state,
	 * then obtains a playlist. When the manager service is idle, the playlist comes from the
	 * manager or is built directly. When it is busy, onCreate waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39302_activity_title);

		// Init MusicPlayer controller

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		// Each control lookup below is null-checked, so a layout without the stub or without some
		// button still works with the controls it has.
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps its own id. setControlColors looks it
			// up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			// When inflate returns null, the stub is hidden.
			if(stub.inflate() == null)
			{
				// The ViewStub was not inflated so make it hidden

				stub.setVisibility(View.GONE);
			}
		}

		// These fields are usually null during onCreate. The lookups are still guarded because
		// updatePlayPauseButtons fills the same fields lazily.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn;

		btn = (ImageButton)findViewById(R.id.prev);

		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.next);

		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_repeat);

		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		// Init ListView

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Use if all items are the same size

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;

		// The info dialog must be restored when it was showing, or when a loader was in progress
		// for a pending item.
		if(icicle != null)
		{
			restoringTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastInvalidInfoUrl = icicle.getString(LAST_BAD7HTML);
			pendingItem = (AudioItem)icicle.getParcelable(GETTING_TRACK_INFO);

			if(pendingItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_POS, 0);
			// The saved status text is pushed back into the title view immediately, so it shows
			// before the service reconnects.
			statusText = icicle.getString(STATUS_TEXT);

			if(statusText != null)
			{
				setTrackTitleText(statusText);
			}

			// These three flags come back from the bundle. When the manager is busy, the else
			// branch below keeps them instead of recomputing them.
			refreshSpinning = icicle.getBoolean(REFRESH_ACTION_READY);
			needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// The auto-play extra is read only on a fresh launch, so that recreation does not start
		// the same track again.
		if(intent != null && icicle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Init Playlist

		if(!Audio39302_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The resource arrays decide whether the playlist is built now or expanded and loaded
			// through the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39302_track_types,
				R.array.Audio39302_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A saved playlist is accepted up to 24 × 60 × 60 × 1000 = 86,400,000 ms old. When
				// the info dialog is shown or being restored, a maximum age of 0 is passed
				// instead.
				loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo
					? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				// Yields "Audio39302/playlist_341749_214224_39302", the same path string that
				// expandPlaylist gives its empty playlist.
				builder.path = TAG + "/" + "playlist_" + 341749 + "_" + 214224 + "_" + 39302;

				Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio39302_track_files,
					R.array.Audio39302_track_titles, R.array.Audio39302_track_descriptions,
					R.array.Audio39302_track_types);

				// The built playlist takes its modes from the stored preferences, as loaded and
				// expanded playlists do.
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = loadShuffleMode();
				tracks.repeatMode = loadRepeatMode();
				tracks.ownerClassName = getClass().getName();

				currentPlaylist = tracks.build();

				// The adapter is created here. It may also auto-play if the service is already
				// connected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh launch the flags are computed here; on recreation they came from the
			// bundle above. Either way the playlist arrives later through PlaylistManagerReceiver.
			if(icicle == null)
			{
				// Initialize field

				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39302_track_types, R.array.Audio39302_track_files);
			}

			// Otherwise, wait for PlaylistManager to finish checking for a persisted playlist

			if(Audio39302_PlaylistManager.isExpanding(this))
			{
				// An expansion already in progress resumes the spinner, deferred until the menu
				// exists when needed.
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// The banner goes into contentAdLayout; refreshAds loads it again later.
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's primary color as the accent.
		applyColors(-1);
	}

	// A color of -1 selects the theme's default color

	private void applyColors(int color)
	{
		// The accent comes from the toolbar theme's primary color when the color is -1, and from
		// the argument otherwise. Because -1 is the same int as 0xFFFFFFFF, opaque white cannot be
		// passed as an explicit accent.
		if(color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			// With no toolbar theme, the accent keeps its previous value.
			if(theme != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			accentColor = color;
		}

		// The secondary color equals the accent unless a toolbar theme exists, in which case it is
		// derived from the accent in that theme's context.
		secondaryColor = accentColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if(theme != 0)
		{
			Context toolbarContext = ThemeUtils.getThemedContext(this, theme);

			// Calculate secondary menu color based on accent color

			secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
		}

		ImageView iv;

		// Play button

		iv = (ImageView)findViewById(R.id.play);

		if(iv != null)
		{
			// Play, pause, previous, next and the time and title texts take the accent color.
			// Shuffle and repeat take the secondary color until their update methods retint them
			// for the active mode.
			iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Pause button

		iv = (ImageView)findViewById(R.id.pause);

		if(iv != null)
		{
			iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView tv;

		tv = (TextView)findViewById(R.id.track_title);

		if(tv != null)
		{
			tv.setTextColor(accentColor);
		}

		tv = (TextView)findViewById(R.id.time_current);

		if(tv != null)
		{
			tv.setTextColor(accentColor);
		}

		iv = (ImageView)findViewById(R.id.prev);

		if(iv != null)
		{
			iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);

		if(iv != null)
		{
			iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);

		if(iv != null)
		{
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);

		if(iv != null)
		{
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);

		if(tv != null)
		{
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the control bar's background as it was. The foreground is
		// passed on, so -1 there still means the theme default.
		if(backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;

			LinearLayout c = (LinearLayout)findViewById(R.id.music_controls);

			if(c != null)
			{
				c.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyColors(foregroundColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on each start, so a preference change made while the
		// activity was stopped takes effect.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// bindingInProgress stays set until onStop unbinds, so a second onStart before the
		// connection arrives does not bind again.
		if(!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;

			Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
				AudioService.class);

			serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE extra travel with the bind intent.
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE); // Start the service
		}

		// onStop unregisters each receiver and nulls its field, so each onStart registers a fresh
		// set and never registers one twice.
		if(playerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();

			if(playerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playerReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// The manager receiver listens for the load, expand and save results and the error report,
		// matching the actions this activity sends to the manager.
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so the bar starts in its idle state, with no track,
		// 0:00 and the seek bar disabled.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the activity, an expanded playlist is expanded again, while a saved one is
		// reloaded if it is at most 86,400,000 ms (one day) old.
		if(playlistExpandable)
		{
			AdManager.refresh();

			// Check if the playlist needs to be expanded or reloaded

			PlaylistStatus status = Audio39302_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the list position and track state even if the activity is killed
		// before onStop.
		savePlaylistState();

		// Any retain flag set by onRetainCustomNonConfigurationInstance is cleared again on each
		// pause.
		retainingConfig = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is still saving or expanding, so a second request
		// does not overlap a running one.
		if((playlistExpandable) && (!Audio39302_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistFile();
		}

		// Cancelled with interruption allowed, and the field is dropped so that a later sync
		// starts a new task.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so that the next onStart binds again.
		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if(playerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling seekBar ends the progressUpdater chain on its next tick. Nulling trackTitleView
		// makes the next title update look the view up again and lets updatePlaybackUi refresh the
		// title.
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner; since refreshSpinning is cleared as well, onCreateOptionsMenu
		// will not restart it.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// A running info task is cancelled so it cannot post a dialog to a destroyed activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		// Stopping the blinker keeps it from toggling the time view after the activity is gone.
		if(blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set only for the configuration change; onPause resets it.
		retainingConfig = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only when a load is in progress, so onCreate sees null
		// otherwise.
		if(pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD7HTML, lastInvalidInfoUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is captured only while the info dialog is open. Otherwise the last
		// stored value is kept in the field, although it is not written to the bundle.
		if((showingTrackInfo) && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if(sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_POS, trackInfoScrollY);
			}
		}

		// Text fields, flags and the status text are written every time, including null values.
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(REFRESH_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a background expansion of the playlist from the track resource arrays. An empty
	 * playlist with the standard path and the stored modes is handed to the manager through its
	 * static setter before the service is started. The result comes back as PLAYLIST_EXPANDED or
	 * as an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio39302_PlaylistManager.class);

		// Hand the playlist manager an empty playlist to expand

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// Same path string as the playlist built directly in onCreate.
		builder.path = TAG + "/" + "playlist_" + 341749 + "_" + 214224 + "_" + 39302;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio39302_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives resource ids instead of the arrays themselves, along with the JSON
		// file name to save to.
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio39302_track_files);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio39302_track_titles);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio39302_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio39302_track_types);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39302_playlist.json");
		// Because the manager is asked to save after expanding, the EXPANDED handler does not save
		// again.
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner starts now, or is deferred until the menu exists, and stops when the
		// expansion result or error arrives.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards. It then restores
	 * the saved scroll position and, if the service is bound, serves a pending auto-play request.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
			return;

		// The adapter is created once; later calls hand it the new playlist so that scroll and
		// view state persist.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
				R.layout.audio_list_row_audio39302));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();

			if(a != null)
			{
				a.setPlaylist(currentPlaylist);
			}
		}

		// listIndex is written by savePlaylistState and defaults to 0 when absent.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

		if(sp != null)
		{
			int listIndex = sp.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if((currentPlaylist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				// Play the requested track

				boolean matchCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				// A requested track is played only when the service is stopped, or paused on a
				// different playlist, so ongoing playback of this playlist is not restarted. The
				// request is cleared either way.
				if((audioService.isStopped()) || ((audioService.isPaused()) && (!matchCurrentPlaylist)))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending, the method returns before clearing autoPlayPending, which
				// is already false here.
				if(!autoPlayPending)
				{
					return;
				}

				boolean matchCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if((audioService.isStopped()) || ((audioService.isPaused()) && (!matchCurrentPlaylist)))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if(position < 0)
			return;

		playTrack(position);

		analyticsEventName();
		getString(R.string.Audio39302_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39302");
	}

	/**
	 * Selects the track in the playlist, then asks the service to play it by index. If the service
	 * is not bound yet, the same play intent is used to bind, and the UI updates on connect.
	 */
	private void playTrack(int position)
	{
		if(currentPlaylist != null)
		{
			// The index is set first so that the row state and the service's playlist agree before
			// playback starts.
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;

		// The item is looked up only to confirm the position exists in the adapter. The service
		// receives the index, not the item.
		item = (a != null) ? (AudioItem)a.getItem(position) : null;

		if((item != null) && (audioService != null))
		{
			// The service gets our playlist with its retry counter reset and auto-resume off, so
			// that this explicit choice wins.
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);

			startService(intent);

			// Nulling the cached title view makes updatePlaybackUi treat the title as unknown and
			// replace it with the new now-playing text.
			trackTitleView = null;

			// bindService is given the play intent itself, and the method returns early, because
			// the UI is refreshed in onServiceConnected.
			if(!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE); // Start the service
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Private mode 0 on the shared file named by PREFS.
	 */
	private SharedPreferences getAudioPrefs() { return(getSharedPreferences(PREFS, 0)); }

	/**
	 * Applies the mode to the service, to the current playlist and to the button, then persists
	 * it. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(currentPlaylist != null)
		{
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatButton(mode);

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if(prefsEditor != null)
			{
				prefsEditor.putString(REPEAT_MODE, mode.name());
				// commit writes synchronously, so loadRepeatMode called right afterwards sees the
				// new value.
				prefsEditor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Updates the mode on both the activity's playlist and the service's playlist, reshuffling as
	 * needed, then updates the button, the stored preference and the optional toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String message)
	{
		if(currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;

			// Choosing SHUFFLE reorders the activity's playlist immediately; choosing SEQUENTIAL
			// only changes the mode field.
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is reshuffled only when currentPlaylist is null or
				// hasSameOrder reports a different order from it.
				if((currentPlaylist == null) || (!servicePlaylist.hasSameOrder(currentPlaylist)))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(mode);

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if(prefsEditor != null)
			{
				prefsEditor.putString(PLAYLIST_MODE, mode.name());
				prefsEditor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Reads the stored enum name, defaulting to OFF. valueOf throws on a stored name that is not a
	 * constant, so the fallbacks below apply only when getAudioPrefs returns null: first the
	 * current playlist's mode, then the service's mode, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			mode = Playlist.RepeatMode
				.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null)
		{
			if(currentPlaylist != null)
			{
				mode = currentPlaylist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return(mode);
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the final fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null)
		{
			if(currentPlaylist != null)
			{
				mode = currentPlaylist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return(mode);
	}

	/**
	 * Stores the top fully visible row, plus the playlist's playback state name and current index,
	 * in the activity's private preferences.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example an empty list, so 0 is saved instead.
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

			if(sp != null)
			{
				SharedPreferences.Editor e = sp.edit();

				if(e != null)
				{
					e.putInt("listIndex", listIndex);

					if(currentPlaylist != null)
					{
						// The playback state and the current index are written only when a
						// playlist exists. refreshPlaylistAdapter reads back only listIndex.
						e.putString("playerState", currentPlaylist.playbackState.name());
						e.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is promoted to an always-visible action with the share icon;
		// otherwise the item is removed.
		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts here, now that refreshMenuItem is known.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// Returns whatever the base class's createOptionsMenu reports for this inflater and menu.
		return(super.createOptionsMenu(inflater, menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);

		if(menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if(submenu != null)
			{
				// The checked radio item is derived from the stored preference, not from the
				// playlist. For example, SHUFFLE checks shuffle_mode_on.
				MenuItem item = submenu
					.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if(menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();

			if(submenu != null)
			{
				MenuItem item;
				Playlist.RepeatMode mode = loadRepeatMode();
				int menuItemId;

				// ONE_TRACK maps to repeat_mode_single and ALL_TRACKS to repeat_mode_all; OFF and
				// any other value map to repeat_mode_off.
				switch(mode)
				{
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					case OFF:
					default:
					{
						menuItemId = R.id.repeat_mode_off;
						break;
					}
				}

				item = submenu.findItem(menuItemId);

				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			// The shuffle items leave handled false, so super.onOptionsItemSelected still runs
			// after the mode changes.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat changes require a playlist; without one the item falls through to the
				// base class.
				if(currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_off:
			{
				if(currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if(currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;

				break;
			}
			// The scroll position is saved before the list is replaced. The new playlist arrives
			// asynchronously through PLAYLIST_EXPANDED.
			case R.id.refresh:
			{
				// Update the current playlist

				savePlaylistState();

				expandPlaylist();

				analyticsEventName();
				getString(R.string.Audio39302_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39302");
				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
				break;
			}
			case R.id.share:
			{
				AudioItem audioItem = null;
				String nowPlayingText = "";
				String sendText;

				// When the service has a track, the share text is "listening to" the now-playing
				// title, unless the title is empty or no_track, followed by the URI for remote
				// items.
				if((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();

					if((title != null) && (title.length() > 0)
						&& (!title.equals(getString(R.string.no_track))))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}

					audioItem = audioService.getCurrentItem();

					if((audioItem != null) && (audioItem.isRemote()))
					{
						if(nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}

						nowPlayingText += audioItem.uri;
					}
				}
				else if((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
				{
					// Without a service track, the playlist's current item is formatted by
					// buildNowPlayingText instead.
					nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}

				// Empty text falls back to a "listening to" line built from ListNames.getName for
				// trackIndex.
				if(nowPlayingText.length() == 0)
				{
					sendText = getString(R.string.listening_to,
						ListNames.getName(this, trackIndex));
				}
				else
				{
					sendText = nowPlayingText;
				}

				// Starts a plain-text ACTION_SEND intent directly, with no chooser.
				Intent send = new Intent("android.intent.action.SEND");
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, sendText);

				startActivity(send);
				handled = true;
				break;
			}
			// Sends the stop action to the service's own class; without a service nothing is sent,
			// yet the item still counts as handled.
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}

				handled = true;

				break;
			}
		}

		return(handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever its playback state;
	 * it does not mean audio is playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return((audioService != null) && (currentPlaylist != null)
			&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist())));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist produce an empty menu.
		if((currentPlaylist != null) && (currentPlaylist.isValidIndex(position)))
		{
			AudioItem item = currentPlaylist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists. Every item uses its position as
				// its id, which onContextItemSelected reads back.
				menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item also requires a device with telephony, as reported by
			// isPhoneCapable.
			if(ringtoneAllowed && isPhoneCapable())
			{
				menu.add(SET_RINGTONE_GROUP, position, 0,
					R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed)
			{
				menu.add(SET_NOTIFICATION_GROUP, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed)
			{
				menu.add(SET_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed)
			{
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group, with the item id carrying the playlist position.
	 * Track info is handled apart from the other groups, and any id other than -1 returns true
	 * whether or not an action ran.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if(position != -1)
		{
			int groupId = item.getGroupId();

			// Track info goes to the else branch at the end; every other group is dispatched by
			// the switch.
			if(groupId != TRACK_INFO_GROUP)
			{
				switch(groupId)
				{
					// On API 23 and later, a sound needs write-settings access first. When it is
					// missing, the system screen is opened and the request resumes in
					// onActivityResult; after that, applySoundWithPermission checks storage
					// permission.
					case SET_RINGTONE_GROUP:
					{
						if(ringtoneAllowed)
						{
							if(canWriteSettings())
							{
								applySoundWithPermission(SET_RINGTONE_GROUP, position);
							}
							else
							{
								requestWriteSettings(SET_RINGTONE_GROUP, position);
							}
						}

						break;
					}

					case SET_NOTIFICATION_GROUP:
					{
						if(notificationAllowed)
						{
							if(canWriteSettings())
							{
								applySoundWithPermission(SET_NOTIFICATION_GROUP, position);
							}
							else
							{
								requestWriteSettings(SET_NOTIFICATION_GROUP, position);
							}
						}

						break;
					}

					case SET_ALARM_GROUP:
					{
						if(alarmAllowed)
						{
							if(canWriteSettings())
							{
								applySoundWithPermission(SET_ALARM_GROUP, position);
							}
							else
							{
								requestWriteSettings(SET_ALARM_GROUP, position);
							}
						}

						break;
					}

					// The shared text comes from buildNowPlayingText for the chosen item. An
					// unknown item or a missing playlist produces an error toast instead.
					case SHARE_GROUP:
					{
						if(shareAllowed)
						{
							Intent sendIntent = null;

							if(currentPlaylist != null)
							{
								AudioItem audioItem = currentPlaylist.getItem(position);

								if(audioItem != null)
								{
									String nowPlayingText = buildNowPlayingText(audioItem);

									if(nowPlayingText.length() == 0)
									{
										nowPlayingText = getString(R.string.listening_to,
											ListNames.getName(this, trackIndex));
									}

									sendIntent = new Intent("android.intent.action.SEND");
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								}
								else
								{
									Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}

							if(sendIntent != null)
								startActivity(sendIntent);
						}

						break;
					}

					// Downloads the track and prepares a PendingIntent that the cache service can
					// use to start playback once the file is ready. The play intent carries the
					// index, the player type, the playlist id, the manager's action prefix, the
					// title, and a nested PendingIntent that reloads the playlist file.
					case DOWNLOAD_AND_PLAY_GROUP:
					{
						if(currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(position);

							// Live streams and items that are not downloadable are ignored without
							// any message.
							if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
							{
								// Download the track and let the cache service start playback when ready

								int pendingIntentId = IdGenerator.next();

								// The request codes for both PendingIntents come from
								// IdGenerator.next(). Since PendingIntent identity includes the
								// request code, each download gets its own intents instead of
								// reusing an earlier one.
								Playlist playlist = currentPlaylist;
								String trackTitle = audioItem.title;
								Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this,
									AudioService.class);

								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

								if(playlist != null)
								{
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
								}

								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
									Audio39302_PlaylistManager.getActionPrefix());

								if((trackTitle != null) && (!trackTitle.isEmpty()))
								{
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackTitle);
								}

								Intent getPlaylistIntent = Audio39302_PlaylistManager
									.createLoadIntent(this, "Audio39302_playlist.json");

								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), getPlaylistIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this,
									pendingIntentId, intent, 0);

								if(pendingIntent != null)
								{
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent carries the URI, AUTOPLAY set to true and
									// the PendingIntent to the service.
									if(audioCacheService != null)
									{
										audioCacheService.startDownload(audioItem.uri, false,
											true, pendingIntent);
									}
									else
									{
										Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

										serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
											audioItem.uri);
										serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY",
											true);
										serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
											pendingIntent);

										startService(serviceIntent);
									}

									analyticsEventName();
									getString(R.string.Audio39302_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio39302");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}

						break;
					}

					// A plain download uses the same direct-or-intent choice, with AUTOPLAY set to
					// false and no PendingIntent.
					case DOWNLOAD_GROUP:
					{
						if(currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(position);

							if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
							{
								if(audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri);
								}
								else
								{
									Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

									serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
										audioItem.uri);
									serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY",
										false);

									startService(serviceIntent);
								}
							}
						}

						break;
					}

					// Cancelling needs a bound cache service; with none, the choice does nothing.
					case CANCEL_DOWNLOAD_GROUP:
					{
						if((currentPlaylist != null) && (audioCacheService != null))
						{
							AudioItem audioItem = currentPlaylist.getItem(position);

							if(audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}

						break;
					}

					// Both play groups behave the same: they play the row and record a Play
					// analytics event.
					case PLAY_GROUP:
					{
						playTrack(position);

						analyticsEventName();
						getString(R.string.Audio39302_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39302");
						break;
					}

					case PLAY_ITEM_GROUP:
					{
						playTrack(position);

						analyticsEventName();
						getString(R.string.Audio39302_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39302");
						break;
					}

					case PAUSE_GROUP:
					{
						// Pause and stop act only when the chosen row is the service's current
						// track in this same playlist; any other row is ignored.
						if((audioService != null) && (currentPlaylist != null)
							&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
							&& (currentPlaylist.isCurrentIndex(position)))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
						}

						break;
					}

					case STOP_GROUP:
					{
						if((audioService != null) && (currentPlaylist != null)
							&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
							&& (currentPlaylist.isCurrentIndex(position)))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
						}

						break;
					}

					case STOP_AND_RESET_GROUP:
					{
						if((audioService != null) && (currentPlaylist != null))
						{
							// When the row is the service's current track, playback also seeks to
							// 0. The stored progress for the row's URI is reset whenever the cache
							// service is bound, and the list refreshes only if something was
							// reset.
							boolean changed = false;

							if((currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
								&& (currentPlaylist.isCurrentIndex(position)))
							{
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);

								if(audioCacheService != null)
								{
									audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
								}

								changed = true;
							}
							else if(audioCacheService != null)
							{
								audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
								changed = true;
							}

							if(changed)
							{
								RecyclerView.Adapter a = recyclerView.getAdapter();

								if(a != null)
								{
									a.notifyDataSetChanged();
								}
							}
						}

						break;
					}

					// Deleting a cached file calls the bound cache service, or otherwise sends it
					// a DELETE intent carrying the URI.
					case DELETE_CACHE_FILE_GROUP:
					{
						if(currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(position);

							if(audioItem != null)
							{
								if(audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(audioItem.uri);
								}
								else
								{
									Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

									serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
										audioItem.uri);

									startService(serviceIntent);
								}
							}
						}

						break;
					}

					// Any other group goes to the base class, which supplies the return value.
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if(currentPlaylist != null)
			{
				// Track info sets pendingItem and shows the loader dialog, whose onPrepareDialog
				// starts the matching info task.
				AudioItem audioItem = currentPlaylist.getItem(position);

				if(audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(TRACK_LOADER_DIALOG);
				}
			}

			// The other groups that the switch handles report the selection as consumed, even when
			// a guard skipped the action.
			return(true);
		}

		return(super.onContextItemSelected(item));
	}

	/**
	 * Records the request, then either asks for storage permission or applies the sound at once.
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can
	 * tell ringtone, notification and alarm apart while the track index waits in
	 * pendingTrackIndex.
	 */
	private void applySoundWithPermission(int soundType, int trackIndex)
	{
		// Check for WRITE_EXTERNAL_STORAGE

		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without permission, a rationale dialog is shown first when the platform asks for one.
		// Otherwise permission is requested directly, and applySound runs later in
		// onRequestPermissionsResult.
		if(permission != PackageManager.PERMISSION_GRANTED)
		{
			// OK requests the permission using the stored pending type as the request code.
			// Cancel, dismissal or any other button clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Ok to request the permission(s)

									ActivityCompat.requestPermissions(Audio39302.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);

									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Cancel requesting the permission(s)

									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					});

				return;
			}

			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);

			// Returns with the pending fields still set, for the permission result to use.
			return;
		}

		// Action is enabled

		switch(soundType)
		{
			// Group ids map to RingtoneManager types; any other soundType applies nothing but
			// still clears the pending request.
			case SET_RINGTONE_GROUP:
			{
				applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case SET_NOTIFICATION_GROUP:
			{
				applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case SET_ALARM_GROUP:
			{
				applySound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons; the which argument distinguishes OK from Cancel.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code selects the sound type, and the track comes from pendingTrackIndex. An
		// empty grantResults array means the request was cancelled.
		switch(requestCode)
		{
			case SET_RINGTONE_GROUP:
			{
				// If request is cancelled, the result arrays are empty.

				if((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case SET_NOTIFICATION_GROUP:
			{
				if((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case SET_ALARM_GROUP:
			{
				if((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset after every result, including codes handled by the base class.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then explains why write-settings access is needed. OK opens the system
	 * screen for this package, and cancelling clears the pending request.
	 */
	private void requestWriteSettings(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Ok to request the permission(s)

							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" URI makes the settings screen open on this app's
							// entry.
							intent.setData(Uri.parse(
								"package:com.dalvitix.dev9.englishaudiobiblekjv"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							// Cancel requesting the permission(s)

							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) write-settings access is not checked at runtime, so this returns true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return(Settings.System.canWrite(this));
		}
		else
		{
			return true;
		}
	}

	/**
	 * Called with fetched stream info. It clears the task and the pending item at once, then posts
	 * the dialog swap to the handler so that the views change on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// The loader is removed with removeDialog, so the next showDialog builds it
					// again, and the fields are filled before showDialog so onPrepareDialog reads
					// the new values.
					removeDialog(TRACK_LOADER_DIALOG);

					setTrackInfo(item, shoutcastInfo);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					// The analytics label is "Valid 7.html" when the URI differs from
					// lastInvalidInfoUrl and "Invalid 7.html" otherwise.
					if(isNewInvalidUrl(item.uri))
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewInvalidUrl(String urlString)
	{
		// A null URL gives false. For example, with lastInvalidInfoUrl null, any non-null URI
		// gives true.
		return((urlString != null) && (!urlString.equals(lastInvalidInfoUrl)));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The info view is kept in a field so that onPrepareDialog can fill it each time
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				// OK and cancel both clear showingTrackInfo, so a recreated activity does not
				// reopen the dialog.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case TRACK_LOADER_DIALOG:
			{
				// Indeterminate, because the info tasks report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the loader stops the running task and forgets the pending
						// item; the loader is then removed, so the next request builds it again.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(TRACK_LOADER_DIALOG);
						}
					}
				});

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Managed dialogs are prepared on every showDialog. The info dialog is filled from the
	 * trackInfo fields, and the loader starts the task that fetches those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG)
		{
			// The info dialog is filled only while it is meant to be showing and its view exists.
			if((!showingTrackInfo) || (trackInfoView == null))
				return;

			TextView tv;
			View view;

			tv = (TextView)trackInfoView.findViewById(R.id.title_text);

			if(tv != null)
			{
				// A null or empty title shows the track_has_no_title text.
				if((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
				{
					tv.setText(getString(R.string.track_has_no_title));
				}
				else
				{
					tv.setText(trackInfoTitle);
				}
			}

			view = trackInfoView.findViewById(R.id.artist_heading);

			View line = trackInfoView.findViewById(R.id.artist_line);

			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

			// Each section's heading, divider and text are shown or hidden together, so an empty
			// field leaves no empty heading behind. Artist, album, year, stream status and
			// description all follow this pattern.
			if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if(tv != null)
				{
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}

				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.album_heading);

			line = trackInfoView.findViewById(R.id.album_line);

			tv = (TextView)trackInfoView.findViewById(R.id.album_text);

			if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if(tv != null)
				{
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}

				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.year_heading);

			line = trackInfoView.findViewById(R.id.year_line);

			tv = (TextView)trackInfoView.findViewById(R.id.year_text);

			if((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if(tv != null)
				{
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}

				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);

			line = trackInfoView.findViewById(R.id.shoutcast_line);

			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if(tv != null)
				{
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}

				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.description_heading);

			line = trackInfoView.findViewById(R.id.description_line);

			tv = (TextView)trackInfoView.findViewById(R.id.description_text);

			if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if(view != null)
				{
					view.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}

				if(tv != null)
				{
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// The scroll restore is posted so that it runs after the dialog lays out the
					// description, and it happens only when a description is shown.
					final ScrollView sv = (ScrollView)trackInfoView
						.findViewById(R.id.scrollview);

					if(sv != null)
					{
						sv.post(new Runnable() {
							@Override
							public final void run()
							{
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}

				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
		}
		else if(id == TRACK_LOADER_DIALOG)
		{
			// For a live stream whose URL is not lastInvalidInfoUrl, a StreamInfoTask fetches its
			// info; a matching URL shows empty info. Any other item is read by an AssetInfoTask or
			// a FileInfoTask.
			final AudioItem item = pendingItem;

			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					if(isNewInvalidUrl(item.uri))
					{
						pendingItem = item;

						StreamInfoTask streamTask = new StreamInfoTask(new Audio39302$16(this, item));

						trackInfoTask = streamTask;

						streamTask.execute(new String[]{item.uri});
						return;
					}

					// showTrackInfo receives ShoutcastInfo.empty(), which setTrackInfo recognizes
					// by identity and turns into the item's own title and description.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;

				// Shared by the asset and file tasks. Null metadata, as in the asset failure path,
				// leaves artist, album and year empty and keeps the item's title.
				final MetadataListener infoListener = new MetadataListener() {
					@Override
					public void onMetadataLoaded(TrackMetadata metadata)
					{
						trackInfoTask = null;
						pendingItem = null;

						removeDialog(TRACK_LOADER_DIALOG);

						// The metadata title is used only when non-empty; otherwise the playlist
						// item's title is shown. The description always comes from the item.
						trackInfoTitle = ((metadata != null) && (metadata.title.length() > 0)) ? metadata.title : item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = (metadata != null) ? metadata.artist : "";
						trackInfoAlbum = (metadata != null) ? metadata.album : "";
						trackInfoYear = (metadata != null) ? metadata.year : "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;

						showDialog(TRACK_INFO_DIALOG);
					}
				};

				if(item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);

					trackInfoTask = assetTask;

					try
					{
						// Asset paths are prefixed with the playlist folder when one is set. For
						// example, folder "audio" with URI "a.mp3" opens "audio/a.mp3".
						String fullName = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;

						if((folder != null) && (!"".equals(folder)))
							fullName = folder + "/" + fullName;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();

						// If the asset cannot be opened, the fallback is posted instead of run
						// inline, so the loader is replaced on a later turn of the handler.
						trackInfoTask = null;
						pendingItem = null;

						if(handler != null)
						{
							// Fall back to the information stored in the playlist item

							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									infoListener.onMetadataLoaded(null);
								}
							});
						}

						return;
					}
				}

				// Items that are neither live streams nor assets are read by FileInfoTask from
				// their URI.
				FileInfoTask fileTask = new FileInfoTask(infoListener);

				trackInfoTask = fileTask;

				fileTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, the loader closes with a toast on the next turn of the handler.
			if(handler != null)
			{
				handler.post(new Audio39302$19(this));
			}

			// Recorded when the loader is shown with no pending item.
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen, the pending request is retried. The retry then checks storage
		// permission, while a refusal clears the request.
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if((pendingSoundType != -1) && (pendingTrackIndex != -1))
				{
					applySoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Forwarded for every request code, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules ringtones
		// out.
		return((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Validates the request before delegating to SetRingtoneService: it needs mounted external
	 * storage, a playlist, a valid index and a non-live item, and a ringtone also needs a
	 * phone-capable device. Each failure shows a toast that names the sound type.
	 */
	private void applySound(int trackIndex, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// External storage is available

			if(currentPlaylist != null)
			{
				AudioItem audioItem = null;

				if(currentPlaylist.isValidIndex(trackIndex))
				{
					audioItem = currentPlaylist.getItem(trackIndex);
				}

				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						String errorTitle = getString(R.string.unable_to_set_live_stream,
							soundTypeLabel(type));
						Toast.makeText(this, errorTitle, Toast.LENGTH_LONG).show();
						return;
					}

					if((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					// Send an intent to SetRingtoneService to set the sound

					Intent intent = new Intent(this, SetRingtoneService.class);
					// The service receives the item, the playlist folder that locates asset files,
					// and the RingtoneManager type.
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
						currentPlaylist.folder);
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage is not available

			String text = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeLabel(int type)
	{
		String typeName;

		switch(type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default:
				// Types other than the three RingtoneManager constants throw
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Formats an item as "title (artist, album, year)", leaving out empty parts, and adds the URI
	 * for remote items. The result is then wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		if(audioItem != null)
		{
			String title = audioItem.title;

			if((title != null) && (title.length() > 0))
			{
				final String artistText = audioItem.artist;
				final String albumText = audioItem.album;
				final String yearText = audioItem.year;

				final boolean hasArtist = (artistText != null) && (artistText.length() > 0);
				final boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
				final boolean hasYear = (yearText != null) && (yearText.length() > 0);

				// For example, title "Psalm" with artist "Narrator" and album "Volume" but no year
				// gives "Psalm (Narrator, Volume)". A title with none of the three stays bare.
				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if(hasArtist)
					{
						title += artistText;

						if(hasAlbum)
						{
							title += ", " + albumText;
						}

						if(hasYear)
						{
							title += ", " + yearText;
						}
					}
					else if(hasAlbum)
					{
						title += albumText;

						if(hasYear)
						{
							title += ", " + yearText;
						}
					}
					else if(hasYear)
					{
						title += yearText;
					}

					title += ")";
				}

				nowPlayingText = title;

				// Remote items get a space and their URI appended, so the shared text carries a
				// link.
				if(audioItem.isRemote())
				{
					if(nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}

					nowPlayingText += audioItem.uri;
				}
			}
			else if((audioItem.uri != null) && (audioItem.uri.length() > 0))
			{
				// An item without a title falls back to its URI; with neither, the wrapped text is
				// empty.
				nowPlayingText = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			final int vId = v.getId();

			// Play gives the service our playlist and the playlist's current index, or 0 when
			// there is no playlist, as the track to start.
			if(vId == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

					playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

					startService(playIntent); // Start the track

					analyticsEventName();
					getString(R.string.Audio39302_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39302");
				}
			}
			// pause
			else if(vId == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
			}
			// stop
			else if(vId == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
			}
			// prev
			else if(vId == R.id.prev)
			{
				// Previous and next go through the service only when it holds this playlist.
				// Otherwise they just move the highlighted index in the local playlist and refresh
				// the rows.
				if(isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				}
				else if(currentPlaylist != null)
				{
					currentPlaylist.previous();

					RecyclerView.Adapter a = recyclerView.getAdapter();

					if(a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			// next
			else if(vId == R.id.next)
			{
				if(isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				}
				else if(currentPlaylist != null)
				{
					// MANUAL passes the reason for this advance on to Playlist.next.
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter a = recyclerView.getAdapter();

					if(a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			// shuffle
			else if(vId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored preference
				// rather than the playlist's field.
				if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			// repeat
			else if(vId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = loadRepeatMode();

				switch(mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void startRefreshSpinner()
	{
		// With the menu item present, expanding its action view starts the spinner at once and no
		// request needs remembering; otherwise the flag below defers the request.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
			return;
		}

		// The menu item doesn't exist yet; start spinning once it does

		refreshSpinning = true;
	}

	/**
	 * Collapsing the action view stops the spinner; the deferred request is cleared either way.
	 */
	private void stopRefreshSpinner()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up again each time, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			// If the service is missing or holds another playlist, the bar resets to its idle
			// state: disabled seek bar, 0:00 times, the no_track title, no blinking and refreshed
			// rows.
			if((audioService != null) && (isCurrentPlaylistPlaying()))
			{
				seekBar.setEnabled(true);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter a = recyclerView.getAdapter();

				if(a != null)
				{
					a.notifyDataSetChanged();
				}

				return;
			}

			if(audioService.hasTrack())
			{
				int progress;
				String timeText;
				// The seek bar's max is the service's duration, so the positions from
				// progressUpdater and from broadcasts share its scale.
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the title view is unknown or shows nothing
				// useful, so an error or status message already on screen stays.
				if((trackTitleView == null) || (statusText == null)
					|| (statusText.equals(getString(R.string.no_track))))
				{
					setTrackTitleText(audioService.getNowPlayingText());
				}

				progress = audioService.getPosition();

				if(progress != -1)
				{
					seekBar.setProgress(progress);
					timeText = TimeFormatter.format(progress);
					setCurrentTimeText(timeText);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
					setCurrentTimeText(timeText);
				}

				progress = audioService.getDuration();

				if(progress != -1)
				{
					timeText = TimeFormatter.format(progress);
					setTotalTimeText(timeText);
				}
				else
				{
					timeText = "0:00";
					setTotalTimeText(timeText);
				}

				// Starts the once-per-second position updates while the service is playing.
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

			// By the time this line runs the service is non-null, because the early return above
			// covers a null service.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.LOAD", null,
			this, Audio39302_PlaylistManager.class);

		loadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39302_playlist.json");
		// The maximum age in milliseconds goes to the manager. The result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		loadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39302.PlaylistManager.action.SAVE", null,
			this, Audio39302_PlaylistManager.class);

		saveIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39302_playlist.json");

		// The playlist is handed to the manager's static holder before the SAVE service start, so
		// the save works on the current playlist.
		Audio39302_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button appears only when playback is reported and the service holds this
		// playlist. Exactly one of the two buttons is visible after this call.
		isPlaying = ((isPlaying) && (isCurrentPlaylistPlaying())) ? true : false;

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(b != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
				{
					b.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}
				// SHUFFLE keeps whatever drawable is shown and only switches the tint to the
				// accent color.
				case SHUFFLE:
				{
					b.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}
				default:
				{
					b.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

		if(iv != null)
		{
			switch(repeatMode)
			{
				case OFF:
				{
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}
				// ONE_TRACK switches to the repeat-one drawable. Active modes use the accent tint,
				// while OFF and unknown modes use the secondary tint.
				case ONE_TRACK:
				{
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(
						accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}
				case ALL_TRACKS:
				{
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(accentColor,
						android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}
				default:
				{
					iv.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0))
		{
			// The toast is created once, with empty text, and later messages only change its text.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if(timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if(timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if(timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is set even if the view is missing, so the text is saved and restored with the
	 * instance state.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * The view must already have been looked up; otherwise the blinker is not stopped here.
	 */
	private void stopBlinking()
	{
		if((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Needs a bound cache service and a non-empty file name, and the file at the path the service
	 * builds from that name must exist.
	 */
	private boolean isCacheFileReady(String fileName)
	{
		return((audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& (new File(audioCacheService.getFilePath(fileName)).exists()));
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		// Stream info is used unless it is null or the very ShoutcastInfo.empty() instance. The
		// title gains the current song after two line separators, and the status block lists
		// online state, listener counts and bitrate, one per line.
		if((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
		{
			String lineEnd = System.getProperty("line.separator");

			if(shoutcastInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineEnd + lineEnd
					+ shoutcastInfo.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A status value other than 0 selects the online label.
			trackInfoShoutcast = getString(shoutcastInfo.status != 0
				? R.string.metadata_status_online
				: R.string.metadata_status_offline)
				+ lineEnd
				+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(shoutcastInfo.currentListeners),
					Integer.valueOf(shoutcastInfo.uniqueListeners))
				+ lineEnd
				+ getString(R.string.metadata_peak_listeners,
					Integer.valueOf(shoutcastInfo.peakListeners))
				+ lineEnd
				+ getString(R.string.metadata_max_listeners,
					Integer.valueOf(shoutcastInfo.maxListeners))
				+ lineEnd
				+ getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Stream info has no artist, album or year, so those sections are hidden; the description
		// comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Looks up the seek bar if needed, zeroes it and the current-time label, and leaves the
	 * duration label alone.
	 */
	private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	// Hands the playlist to the service, keeping the current track when the service
	// already plays an equivalent playlist

	private void syncServicePlaylist(Playlist playlist)
	{
		if((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			// When the service has no playlist, it simply receives this one below.
			if(servicePlaylist != null)
			{
				Playlist.sync();

				// Both callers pass currentPlaylist, so matches and isSamePlaylist compare the
				// same object. If the service holds an unrelated playlist, the method returns and
				// the service keeps it.
				if(!servicePlaylist.matches(currentPlaylist))
				{
					if(!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only when its item is the one actually
					// playing. Otherwise the playing item is looked up in the new playlist, first
					// as an item, then by URI.
					if((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null)
						{
							index = playlist.indexOf(currentItem);

							if(index == -1)
							{
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is not valid, such as -1 when the playing item is not in the
					// new list, leaves the playlist's own current index unchanged.
					if(playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied so that the rows show the right state for
				// the current track.
				playlist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Both buttons are driven by the stored preferences, not by the playlist's own mode fields.
	 */
	private void updateModeButtons()
	{
		updateShuffleButton(loadShuffleMode());
		updateRepeatButton(loadRepeatMode());
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
