/*
 * Runs a playlist screen that lists tracks in a RecyclerView and controls playback through a bound
 * AudioService, whose local broadcasts drive the seek bar, time labels, title and play/pause
 * buttons. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by Audio39279_PlaylistManager, which answers with broadcasts that replace the
 * activity's playlist and, when the service was on the same playlist, the service's copy too.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the activity's
 * playlist and the service's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop, so broadcasts only arrive between those two calls. Long-press menus lead to
 * track info dialogs, sharing, downloads and setting a track as a system sound through a chain of
 * write-settings and storage-permission steps.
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
 * Activity for playing the tracks of an audio playlist
 */
public class Audio39279 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	// Constants
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the pending action type,
	 * so one value records what was asked for and which sound type to set once it is granted; 50
	 * marks the write-settings screen result and must stay distinct from them.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Dialog constants
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog: the progress dialog starts the info lookup in
	 * onPrepareDialog, and showTrackInfo later swaps it for the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean autoStartEnabled = true;

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the single static helper, shared by every instance of this activity, whether it
		// applies here, using the fixed key "none".
		return helper.isEnabled(this, "none");
	}

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Returns the classes listed in the activity classes array resource.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39279_activity_title);
	}

	// Sets the content view to the appropriate layout resource
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	// Return the name of the prefix this activity uses for events.
	private static String getEventPrefix() {
		// Evaluates to "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	// Activity type name
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	// Receiver for broadcasts from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is on this activity's playlist, so another
		 * screen's playback never changes these controls. Each STATE_CHANGED ends with a full list
		 * refresh so row indicators follow the new state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// See if the currently active playlist is loaded
			if (!isPlayingCurrentPlaylist()) {
				// Not the currently active playlist.
				return;
			}

			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the STATE extra is missing.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch(state) {
					case Preparing:
						// Preparing shows the pause button, ends any paused blinking and rewinds
						// the seek bar and current time to zero before the new track has a
						// position.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Stopped:
						// onStop clears the seekBar field, so it is looked up again here before
						// the reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it is not the "no track" text, so that
						// placeholder survives a stop.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blinker, which toggles the current-time label; any
						// later Preparing, Playing or Stopped state ends it through stopBlinking.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the seek bar and current-time label to the position the service
					// reports, in the same units the seek bar max was set to from getDuration.
					int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}

			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the "no track" placeholder; a real text is
				// replaced by an empty one when the service is stopped and the title currently
				// shown is not the placeholder, matching the blank title the Stopped case leaves.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
				// An error message takes the place of the track title; a broadcast without the
				// message extra leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Receiver for broadcasts from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Process the broadcast intent

			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's results; LOADED and EXPANDED both swap in the manager's
		 * current playlist, and ERROR only clears the busy indicator when expansion failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check for the type of broadcast
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get some data before changing the playlist - if this activity loaded the playlist that the
				// service is currently using then we'll want to change the service to use the newly loaded
				// playlist.
				boolean isPlayingOldPlaylist = false;
				// The modes are read before the swap, from preferences first, so the newly loaded
				// playlist keeps the user's shuffle and repeat choices rather than whatever the
				// file held.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// A service with no playlist at all also counts as playing the old one, so it is
				// handed the loaded playlist below.
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlayingOldPlaylist = true;
				}

				// Retrieve the loaded playlist and set it
				Playlist loadedPlaylist = Audio39279_PlaylistManager.getCurrentPlaylist();
				// A null result from the manager leaves the current playlist, list and service
				// untouched.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// The service is reconciled before the list is rebuilt, so loadPlaylistInto
					// can carry the service's current track index and playback state into the new
					// playlist first.
					loadPlaylistInto(playlist);

					showPlaylist();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writing back at once stores the restored shuffle and repeat modes in the
					// playlist file.
					savePlaylist();

					if (isPlayingOldPlaylist) {
						// If we were playing the old playlist, switch the service over to use the newly loaded one.
						audioService.setPlaylist(playlist);
						// Every hand-over of a playlist to the service in this class also zeroes
						// retryCount, so a fresh playlist starts without earlier failed attempts
						// counted against it.
						audioService.retryCount = 0;

					}
					refreshPlaybackUi();
					// After the swap the title blinker is restarted when the service is paused on
					// this playlist, since refreshPlaybackUi just stopped it.
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it
				expandPlaylist();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If this activity expanded the playlist that the player is currently using then
				// change the service to use the newly expanded list.
				boolean isPlayingOldPlaylist = false;
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				if ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlayingOldPlaylist = true;
				}

				// Same swap as LOADED but without a save here, because expandPlaylist asks the
				// manager to save after expanding; the busy indicator is hidden whether or not a
				// playlist came back.
				Playlist expandedPlaylist = Audio39279_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					loadPlaylistInto(playlist);

					showPlaylist();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingOldPlaylist) {
						// Use the expanded list
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

					}
				}

				// Hide the busy indicator
				hideRefreshProgress();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status ends handling; an unknown name makes valueOf throw
				// IllegalArgumentException.
				String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					// Only an expansion failure stops the refresh progress; load and save failures
					// change nothing on screen.
					case ERROR_EXPANDING:
						// Hide the busy indicator
						hideRefreshProgress();
						break;

					default:
						break;
				}
			}
		}
	}

	// Shared preferences keys for the AudioActivity's preferences
	private static final String PREFS_NAME                  = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity"; // Shared preferences key
	/**
	 * The shuffle mode is stored under the PLAYLIST_MODE key, both as enum constant names read
	 * back with valueOf.
	 */
	private static final String PREFS_KEY_PLAYLIST_MODE     = "PLAYLIST_MODE";
	private static final String PREFS_KEY_REPEAT_MODE       = "REPEAT_MODE";

	// Our broadcast listeners
	private SetRingtoneReceiver       ringtoneReceiver;
	/**
	 * Each receiver field is non-null exactly while registered; onStart creates and registers it,
	 * onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver   playlistReceiver;

	// The broadcaster for our own broadcasts
	private LocalBroadcastManager     broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask             cacheSyncTask;
	private MetadataLoader            metadataTask;
	private View                      trackInfoView;

	/**
	 * Track info dialog contents: filled by showTrackInfo or the asset-failure path, applied in
	 * onPrepareDialog, and written to and read from the saved state so the dialog shows the same
	 * text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info lookup is in progress; a non-null value restored in onCreate makes the
	 * screen treat the info dialog as showing.
	 */
	AudioItem                         pendingItem;        // Retains the item being processed
	TrackInfoTask infoLoadTask;
	/**
	 * Compared with an item's uri by isNewTrackInfo; volatile makes each write visible to every
	 * thread that reads it.
	 */
	volatile String                   lastInfoHtml;

	/**
	 * Chooses between the manager load/expand path and building the playlist from resources, and
	 * gates the manager calls in onRestart and onStop.
	 */
	private boolean                   playlistExpandable;
	private boolean pendingAutoPlay;		// Play the first track once the service is connected

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean                   retainedInstance;       // Retaining instance across a config change

	// PlaylistView variables
	protected RecyclerView            recyclerView;
	protected LinearLayoutManager     layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the refresh menu item exists; onCreateOptionsMenu
	 * starts the progress when it sees it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item is kept in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button and
	 * cancel.
	 */
	boolean showingTrackInfo;
	// For local AudioService playback only
	private Playlist                  playlist;               // Default playlist
	/**
	 * View fields are looked up lazily; a null value, as left by onStop or playTrack, makes the
	 * next setter call findViewById again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 here and is passed to ListNames.getName for the fallback share text.
	 */
	int selectedIndex;
	/**
	 * Both pending values are -1 when no permission flow is in progress, and both are reset
	 * together at every exit of that flow.
	 */
	private int pendingPermissionType;
	private int pendingTrackIndex;

	// Data preferences
	private PlayerType playerType;

	// Other
	private Toast toast;
	private int accentColor;     // Color of players when active.
	private int secondaryColor;  // Color of shuffle and repeat icons when deactivated
	private int toolbarColor;    // Color of toolbar

	// For local AudioService playback only
	private boolean serviceBound;
	private boolean bindRequested;

	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	private boolean blinkVisible;
	/**
	 * Posts track info work onto the thread that constructed the activity.
	 */
	private final Handler handler;
	/**
	 * Holds the display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * A track index from the launch intent to play once both the playlist and the service are
	 * ready; -1 means none.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private AudioServiceReceiver audioReceiver;

	// For playback/download commands - not necessary for streaming
	private AudioService audioService;

	private ServiceConnection cacheServiceConnection;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Toggles the current-time label visibility on each tick while paused.
	 */
	private BlinkTimer titleBlinker;

	/**
	 * Reposts itself while the service plays to keep the seek bar and time label moving.
	 */
	private Runnable seekBarUpdater;

	/**
	 * Sets defaults and builds the two service connections, the blinker and the seek bar updater,
	 * all of which read and write the fields above when the framework or a timer calls them.
	 */
	public Audio39279() {
		selectedIndex = -1;
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Colours in ARGB with alpha 0xDF, used until updateColors replaces them from the theme in
		// onCreate.
		accentColor = 0xDFFFFFFF;
		secondaryColor = 0xDFFFFFFF;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		// Handler() binds to the looper of the thread running the constructor, which is the one
		// the framework creates activities on.
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;

		// On connect the UI is refreshed, the paused blinker resumed, and the service's playlist
		// reconciled with this one: an empty service is primed with ours, and a service already on
		// the same playlist lends its instance to us and the adapter, so both share one cursor.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// We've bound to the AudioService, cast the IBinder and get the service instance
				ServiceBinder binder = (ServiceBinder) service;
				// The binder exposes the service through serviceRef; the null checks below cover a
				// reference that yields null.
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;
				// Runs before reconciliation, so the controls first reflect whatever the service
				// was already doing.
				refreshPlaybackUi();
				if ((audioService != null) && isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				if ((playlist != null) && (audioService != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						// The service does not have a playlist (perhaps it was stopped) so prime
						// the service's playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// Both play the same tracks, so use the service's playlist.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// See if we were starting playback at a specific track
					if (autoPlayTrack >= 0) {
						// A launch-intent track takes priority over a plain auto-play from the
						// first track, and both flags are cleared so playback starts once.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
				// The icons follow the stored modes, read from preferences first.
				updateShuffleIcon(getShuffleMode());  // Update new toolbar icon
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Only the flag is cleared; the audioService reference stays until onDestroy.
				serviceBound = false;
			}
		};

		// Binding to the cache service switches it to the "audio_cache.dat" file and then passes
		// it the activity's own cache file name to merge and delete, in that order; disconnecting
		// clears the bound flag and the metadata task.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// We've bound to the AudioCacheService, cast the IBinder and get the service instance
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				cacheService.changeFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio39279_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				metadataTask = null;
			}
		};

		// Each tick flips blinkVisible after applying it; starting from false the label goes
		// INVISIBLE, then VISIBLE, so one blink cycle spans two ticks.
		titleBlinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

		// A position of -1 means the service has none, so the label shows "0:00" instead of a
		// formatted value. The repost happens only while isPlaying is true, so the loop ends by
		// itself on pause or stop and is restarted by refreshPlaybackUi.
		seekBarUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							// The player is playing
							seekBar.postDelayed(seekBarUpdater, 1000);
						}
					}
				}
			}
		};
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved dialog and menu state, then either waits
		// for a busy playlist manager, asks it to load an expandable playlist, or builds a fixed
		// playlist from resource arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio39279_activity_title);

		boolean savedShowingTrackInfo = false;

		// Set Music Controls layout if it hasn't been set yet
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// Inflating replaces the stub in the hierarchy, so it is found only on the first
		// inflation; NO_ID leaves the inflated root's own id unchanged.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();

			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other controls are only wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler is dereferenced without a check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the activity state if it's been saved
		if (savedInstanceState != null) {
			// Restored before the playlist is initialised, because the showing-track-info flags
			// decide the load age passed to loadPlaylist below.
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info lookup that was in progress counts as the dialog showing.
			if (pendingItem != null) {
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is put back on screen straight away, before any service connection
			// refreshes it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// UI
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so a recreated activity does not
		// replay the launch track.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		/**
		 * Initialize the playlist
		 */
		if (Audio39279_PlaylistManager.isLoadingOrExpanding(this)) {

			// The PlaylistManager is in the process of either loading or expanding the playlist so
			// do nothing.
			if (savedInstanceState == null) {
				// While the manager is busy, only a fresh start computes the expandable flags; a
				// recreated activity keeps the values it restored. The result arrives later as a
				// manager broadcast.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39279_track_types, R.array.Audio39279_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Wait for loading/expanding to finish.
			if (Audio39279_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// The PlaylistManager is *not* currently doing anything.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39279_track_types, R.array.Audio39279_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 1000*60*60*24 = 86,400,000 ms, one day; it becomes 0 when the
				// track info dialog was showing or being fetched.
				loadPlaylist((!showingTrackInfo && !savedShowingTrackInfo) ? 1000*60*60*24 : 0);
			} else {
				// A fixed playlist is built synchronously from the four parallel resource arrays
				// and shown at once, with no manager broadcast involved.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.path = "Audio39279/playlist_341749_214224_39279";
				expander = expander.addTracks(this,
						R.array.Audio39279_track_files,
						R.array.Audio39279_track_titles,
						R.array.Audio39279_track_descriptions,
						R.array.Audio39279_track_types);
				// The builder takes the stored shuffle and repeat modes, so a rebuilt playlist
				// starts in the user's last chosen order.
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				showPlaylist();
			}
		}

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// Reads the rotation into lastRotation when a display is available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 makes updateColors take the accent colour from the toolbar theme.
		updateColors(-1);
	}
	/**
	 * A useAccentColor of -1 takes the accent from the toolbar theme's primary colour, and leaves
	 * the current accent when the theme attribute resolves to 0; any other value is used as given.
	 * Secondary defaults to the accent and is replaced by the theme's secondary colour when one is
	 * resolved, then both are applied to every control.
	 */
	@SuppressWarnings("deprecation")
	private void updateColors(int useAccentColor) {
		if (useAccentColor == -1) {
			int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttrId));
			}
		}
		else {
			accentColor = useAccentColor;
		}

		// Without a toolbar theme the shuffle and repeat icons share the accent colour, so their
		// on and off states look alike.
		secondaryColor = accentColor;  // By default
		int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeAttrId),
					accentColor);
		}

		// Update icon colours
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyColors(int mainColor, int useAccentColor) {
		// A mainColor of -1 leaves the controls background unchanged; the accent is always
		// re-applied through updateColors.
		if (mainColor != -1) {
			toolbarColor = mainColor;

			// Change background color
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		updateColors(useAccentColor);
	}

	// Called after onCreate or onRestart
	@Override
	protected void onStart() {
		// Reads the player type, binds to AudioService once, registers the three local receivers,
		// then refreshes the controls from whatever service state is already known.
		super.onStart();

		// Get data preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// For local AudioService playback only
		if (!serviceBound) {
			// bindRequested blocks a second bind between this call and onServiceConnected; onStop
			// clears it after unbinding.
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
				// PLAYER_TYPE 0 is the same value every play request in this class sends.
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}

		// Register receiver for our audio broadcasts
		if (audioReceiver == null) {
			// All five service actions share one receiver, which sorts them by action name.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register receiver for Playlist Manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Run before the bind completes, so the controls first show the stopped state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists talk to the manager here: an EXPANDED status expands again,
		// and a SAVED status reloads when the file is older than 86,400,000 ms, one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio39279_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than 24 hours.
				loadPlaylist(1000*60*60*24);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This gets called on pressing the device's back button
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Stores the list scroll position and playlist state each time the screen leaves the
		// foreground.
		super.onPause();

		// Save the list position and the playlist state
		savePlaylistPosition();

		// A configuration change sets this back to true through
		// onRetainCustomNonConfigurationInstance.
		retainedInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding, so this write does
		// not run over one in progress.
		if (playlistExpandable) {
			// If the playlist manager is busy, leave it running.
			if (!Audio39279_PlaylistManager.isSavingOrExpanding(this)) {
				// The playlist manager is not active, so write the file.
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			// Passing true interrupts the background sync if it is running.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// For local AudioService playback only
		if (serviceBound) {
			// Unbinding resets bindRequested as well, so the next onStart binds afresh.
			unbindService(audioServiceConnection);
			serviceBound = false;

			bindRequested = false;
		}

		// Unregister our broadcast listeners
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear some fields
		trackTitleView = null;
		// Clearing these cached views, together with trackTitleView, makes the next setTrackTitle
		// and refreshPlaybackUi look them up again.
		seekBar = null;

		// Collapses the refresh action and clears any deferred start.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info lookup and drops the service reference and the blink timer's
		// callbacks before the activity goes away.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingItem = null;

		audioService = null;

		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the track info dialog state, menu flags and the shown title; onCreate reads each
		// key back.
		super.onSaveInstanceState(savedInstanceState);

		// Save the activity state
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If the dialog is actually showing we must save its scroll position.
		if (showingTrackInfo && (trackInfoView != null)) {
			// The scroll offset is read from the live view only while the dialog is showing;
			// otherwise the last stored trackInfoScrollY is not written.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * PlaylistView fetching and handling
	 */

	// Asks the PlaylistManager to expand the playlist
	private void expandPlaylist() {
		// Seeds the manager with an empty playlist carrying the path, stored modes and owner
		// class, and sends the resource array ids and file name in the intent; the manager answers
		// with PLAYLIST_EXPANDED or ERROR.
		Intent expandIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio39279_PlaylistManager.class);

		// Start the expansion process
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = "Audio39279/playlist_341749_214224_39279";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The playlist travels through the manager's static current-playlist slot, not through the
		// intent.
		Audio39279_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39279_track_files);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39279_track_titles);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39279_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39279_track_types);
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39279_playlist.json");
		// Asks the manager to write the expanded playlist to the file, so the EXPANDED handler
		// does not save it again.
		expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The refresh progress runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING hides
		// it.
		showRefreshProgress();
	}

	/**
	 * Attaches an adapter on first use and swaps the playlist into it afterwards, restores the
	 * saved scroll row, then starts any pending auto-play once the service is known.
	 */
	private void showPlaylist() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio39279);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Scrolls back to the row savePlaylistPosition stored, defaulting to the first row.
		if (settings != null) {
			int singleColIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(singleColIndex);
			}
		}

		// Auto-play only starts when the service is stopped, or paused on a different playlist, so
		// ongoing playback and a paused current playlist are never interrupted; the launch index
		// is consumed either way.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		// Track play event
		getEventPrefix();
		getString(R.string.Audio39279_activity_title);

		Analytics.trackEvent("Audio", "Play", "Audio39279");
	}

	/**
	 * Moves the playlist cursor, looks up the item through the adapter, and asks the service to
	 * play that index; nothing is sent when the adapter or the item is missing, or while the
	 * service is not yet connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The cursor moves even when the adapter has no item at that index and the method
			// returns below.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		// Notify the service which will then load and play the track.
		if (audioService != null) {
			// The service always takes this activity's playlist before the play request, with
			// retries zeroed and auto-resume turned off.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);

			startService(serviceIntent);

			// Clearing the cached title view forces refreshPlaybackUi to write the new track
			// title, since it skips the title when a view is cached and a real title is shown.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the play intent also triggers onServiceConnected, which refreshes
				// the controls once the connection completes.
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// The service is already bound, so query it explicitly for updates.
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Preferences file shared by the stored shuffle and repeat modes.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the activity playlist, redraws the icon, stores the mode
	 * name, and shows the message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Notify the currently active AudioService playlist
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save the repeat mode.
		SharedPreferences settings = getActivityPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so getRepeatMode right after reads the new value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shuffling the activity playlist happens only when switching to SHUFFLE; switching back to
	 * SEQUENTIAL only changes the mode field on each playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set the mode on the activity's playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist looped = (audioService != null) ? audioService.getPlaylist() : null;
		if (looped != null) {
			looped.shuffleMode = shuffleMode;
			// Shuffle the service's playlist unless it shares the tracks of this activity's playlist
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || !looped.hasSameOrder(playlist))) {
				looped.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save the playlist mode.
		SharedPreferences settings = getActivityPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getActivityPreferences();
		Playlist.RepeatMode mode = null;

		// Use the SharedPreferences setting if one exists.
		if (settings != null) {
			// Enum valueOf either returns a constant or throws, so the fallback chain below runs
			// only when the preferences object is null; an unknown stored name throws
			// IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(settings.getString(PREFS_KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}

		// Else if none then use the last-activated playlist's mode
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getActivityPreferences();

		// Use the SharedPreferences setting if one exists.
		if (settings != null) {
			// Same rule as getRepeatMode: with a stored value or the SEQUENTIAL default, the
			// fallback chain runs only without a preferences object.
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PREFS_KEY_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Else if none then use the last-activated playlist's mode
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/*
	 * Saves the list position, the player state and the current track.
	 */
	private void savePlaylistPosition() {
		// Stores the first fully visible row, the playlist's playback state name and its current
		// index in the activity-private preferences, separate from the mode preferences file.
		if (layoutManager != null) {
			int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as on an empty list, is stored as row 0.
			if (lastIndex == RecyclerView.NO_POSITION) {
				lastIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pins share as a toolbar action when enabled and removes it otherwise; the refresh item
		// is kept only for expandable playlists, and a progress request made earlier is started
		// now that the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			// See if we should start the progress indicator right away.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's createOptionsMenu decides the final return value.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Called to prep the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set an indicator on the playlist order menu item
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries matching the stored modes; any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the off entry.
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem selectedItem = null;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedItem = submenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					selectedItem = submenu.findItem(R.id.shuffle_mode_on);
				}

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		// Set an indicator on the repeat menu item
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selectedItem = submenu.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles selection of an options menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		// Process the item ID
		switch (menuItem.getItemId()) {
			// Stop needs a connected service; without one the item is still reported as handled.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat choices are applied only when a playlist exists; otherwise the item goes on
			// to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The list position is saved before the expansion so the rebuilt list can scroll
				// back to it.
				savePlaylistPosition();
				expandPlaylist();

				getEventPrefix();
				getString(R.string.Audio39279_activity_title);

				Analytics.trackEvent("Audio", "Refresh", "Audio39279");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.share:
				String message = "";

				// With a loaded track the text is the now-playing title wrapped in the
				// listening_to string, followed by the item uri for remote items; without one it
				// is built from the playlist's current item.
				if ((audioService != null) && audioService.hasTrack()) {
					// Get shareable title
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					// Get shareable URL
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item.uri;
					}
				}  else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// When neither source gives text, the list name for selectedIndex fills the
				// listening_to string.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.goto_current_track:
				// This entry always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * True only when the service and playlist both exist and the service's playlist is the same
	 * playlist as this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * PlaylistView Item Context Menu
	 */
	// When a playlist item is long-pressed, build the context menu
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Builds the long-press menu for a row; the item id of every entry is the track index and
		// the group id is the action, which onContextItemSelected decodes.
		AudioItem item = null;

		// Get the selected AudioItem
		if ((playlist != null) && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		} else {
			return;
		}

		// Set the headline of the context menu to the title of the item.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 is track info; 1, 2 and 3 set ringtone, notification and alarm sounds; 4
			// shares.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Set as ringtone, notification and alarm
		if (ringtoneEnabled && hasTelephony()) {
			// The ringtone entry also needs telephony, so it is hidden on devices without a phone.
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track index; -1 marks entries not added by this screen.
		int index = menuItem.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		AudioItem item;
		int handledIndex = -1;

		switch (groupId) {
			case 1:
				// Set as ringtone
				if (ringtoneEnabled) {
					// With write-settings access the flow goes straight to the storage permission;
					// otherwise the user is first sent to the system write-settings screen, and
					// onActivityResult resumes with the same type and index.
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
					}
				}
				break;

			case 2:
				// Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
					}
				}
				break;

			case 3:
				// Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
					}
				}
				break;

			case 4:
				// Share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							// The share text comes from buildNowPlayingText for the long-pressed
							// item, not the playing one.
							String message = buildNowPlayingText(item);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
							}
							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							shareIntent.setType("text/plain");
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				// Track info
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						// The item is parked in pendingItem and the progress dialog shown;
						// onPrepareDialog then starts the lookup for it.
						pendingItem = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case 11:  // Download and play
				if (playlist != null) {
					item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable()) {
						if (!item.type.isLiveStream()) {
							// Two ids from IdGenerator keep the play and reload PendingIntents
							// from replacing each other.
							int requestCode = IdGenerator.next();  // PendingIntent requestCode
							Playlist playlist = this.playlist;
							String trackName = item.title;

							Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39279_PlaylistManager.getActionPrefix());

							if (trackName != null && !trackName.isEmpty()) {
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", trackName);
							}

							// Pass the load intent so the service can reload the playlist
							Intent loadIntent = Audio39279_PlaylistManager.createLoadIntent(this,
									"Audio39279_playlist.json");
							// The load intent lets the service reload this playlist from its file
							// later, wrapped in a PendingIntent for the service.
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playIntent = PendingIntent.getService(this, requestCode,
									intent, 0);
							// With a bound cache service the download is started directly with the
							// play intent to fire afterwards; otherwise a DOWNLOAD intent with
							// autoplay carries the same PendingIntent.
							if (playIntent != null) {
								// Without a bound cache service, send a DOWNLOAD intent instead.
								if (cacheService != null) {
									cacheService.startDownload(item.uri, false, true, playIntent);
								} else {
									Intent offlineIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									offlineIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
									offlineIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
									offlineIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playIntent);

									startService(offlineIntent);
								}

								getEventPrefix();
								getString(R.string.Audio39279_activity_title);

								Analytics.trackEvent("Audio", "Play", "Audio39279");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:  // Download
				if (playlist != null) {
					item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable()) {
						if (!item.type.isLiveStream()) {
							// Download without playback: live streams and items that are not
							// downloadable are skipped; without a bound cache service a DOWNLOAD
							// intent with autoplay off is sent instead.
							if (cacheService != null) {
								cacheService.download(item.uri);
							} else {
								// Without a bound cache service, send a DOWNLOAD intent instead.
								Intent keepIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								keepIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
								keepIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);

								startService(keepIntent);
							}
						}
					}
				}
				break;

			case 13:
				if (playlist != null) {
					// Cancelling a download requires a bound cache service; nothing happens
					// otherwise.
					if (cacheService != null) {
						item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
				}
				break;

			case 14:  // Play
				playTrack(index);

				// Track play event
				getEventPrefix();
				getString(R.string.Audio39279_activity_title);

				Analytics.trackEvent("Audio", "Play", "Audio39279");
				break;

			case 15:  // Play
				playTrack(index);

				// Track play event
				getEventPrefix();
				getString(R.string.Audio39279_activity_title);

				Analytics.trackEvent("Audio", "Play", "Audio39279");
				break;

			case 16:  // Pause
				// Pause and stop apply only when the service is on this playlist and the index is
				// its current track.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:  // Stop AudioService playback
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// The current track of the playing playlist is sought to 0 and its cached progress
			// zeroed; any other track only has its cached progress zeroed, which needs a bound
			// cache service. The list is refreshed only when one of these branches ran.
			case 18:  // Back to the start of the track
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}

							handledIndex = index;
						}
						else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);

							handledIndex = index;
						}
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);

						handledIndex = index;
					}
				}
				if (handledIndex != -1) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:  // Delete
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						// Deletes the cached file directly when the cache service is bound,
						// otherwise through a DELETE intent.
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent rmIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							rmIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
							startService(rmIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Records the sound type and index first, since both the rationale dialog and
	 * onRequestPermissionsResult finish the task from these fields rather than from the arguments.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal the user sees an explanation first, and the request is made
			// only on OK; cancel or the negative button clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio39279.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted. Perform the task that originally required the permission.
			switch (requestCode) {
				// With the permission already held the sound is set at once and the pending values
				// are cleared.
				case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// A cancelled request arrives with empty result arrays and counts as denied; every outcome
		// clears the pending values afterwards.
		switch (requestCode) {
			case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows an explanation and, on OK, opens the system write-settings screen for this package;
	 * the result comes back to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Write-settings access is checked from API 23; on older versions it counts as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/*
	 * Fills in the track info fields from the item and the result and shows the track info dialog.
	 */
	void showTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
		// Both lookup fields are cleared at once, before the posted UI work runs, so a
		// progress-dialog cancel after this point no longer finds a task to cancel.
		infoLoadTask = null;
		pendingItem = null;
		final ShoutcastInfo finalResult = result;
		final AudioItem finalAudioItem = audioItem;

		if (handler != null) {
			// The dialog work is posted to the handler, so it runs on the handler's thread
			// whichever thread called this.
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// Dismiss the progress dialog
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String newLine = System.getProperty("line.separator");

					// A null result, or one that is ShoutcastInfo.empty() by reference, shows
					// only the item title and no stream block.
					if ((finalResult == null) || (finalResult == ShoutcastInfo.empty())) {
						trackInfoTitle = finalAudioItem.title;
						trackInfoShoutcast = "";
					} else {
						// With a song title the dialog title reads the item title, two line
						// separators, then the song title; an empty song title leaves only the
						// item title.
						if (finalResult.getSongTitle().length() > 0) {
							trackInfoTitle = finalAudioItem.title + newLine +
									newLine + finalResult.getSongTitle();
						} else {
							trackInfoTitle = finalAudioItem.title;
						}
						// The stream block has five lines: online when status is non-zero and
						// offline otherwise, current and unique listeners, peak, maximum, and
						// bitrate.
						trackInfoShoutcast = getString(
								(finalResult.status != 0) ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners,
										finalResult.currentListeners,
										finalResult.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners,
										finalResult.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
										finalResult.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate,
										finalResult.bitrate);
					}
					// Artist, album and year are blank here (a file's tags come through
					// Audio39279$17), so their rows stay hidden in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalAudioItem.description;

					// A new dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// Track dialog
					String dialogLabel =
							isNewTrackInfo(finalAudioItem.uri) ?
									"Valid 7.html" : "Invalid 7.html";
					// The analytics label depends on whether the item's uri differs from
					// lastInfoHtml.
					Analytics.trackEvent("Audio", "Show Track Info", dialogLabel);
				}
			});
		}
	}

	private boolean isNewTrackInfo(String uri) {
		// False for a null uri, so such items are treated as already seen.
		return (uri != null) && !uri.equals(lastInfoHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field because onPrepareDialog fills it each time
				// the dialog is shown and onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup and forgets the item; with
				// no task running the cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section is shown only when its text is non-empty and hidden, heading and
			// divider included, otherwise; the title falls back to a "no title" string.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is restored by a post, after layout has run, because
						// scrolling before layout would have nothing to scroll.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Picks a lookup by item kind: live streams fetch stream info unless their uri matches
			// lastInfoHtml, assets read the file from the APK, and other files read their tags;
			// each calls back into showTrackInfo.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {

					if (isNewTrackInfo(item.uri)) {
						pendingItem = item;

						// Load the page that contains the stream info
						StreamInfoTask downloader = new StreamInfoTask(new Audio39279$16(this, item));
						infoLoadTask = downloader;
						downloader.execute(new String[]{item.uri});
					} else {
						// A stream whose info was already seen skips the fetch and shows the
						// dialog with the empty info object.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;

					// Load local track info
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(ShoutcastInfo result) {
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset()) {
						// Asset
						AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio39279$17(this, item));
						infoLoadTask = assetInfoTask;

						try {
							String path = item.uri;
							// A non-empty playlist folder is prefixed to the asset path; folder
							// "audio" with uri "track1.mp3" opens "audio/track1.mp3".
							String folder = playlist != null ? playlist.folder : null;

							if ((folder != null) && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// When the asset cannot be opened the lookup is dropped, and the
							// posted work shows the dialog with only the item title and
							// description.
							e.printStackTrace();
							infoLoadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Dismiss the progress dialog
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// File
						FileInfoTask streamInfoTask = new FileInfoTask(new Audio39279$17(this, item));
						infoLoadTask = streamInfoTask;

						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item, the progress dialog is removed and a toast says so.
				if (handler != null) {
					// Without a pending item the posted Audio39279$19 work runs and a failure
					// event is logged.
					handler.post(new Audio39279$19(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Result of the write settings screen
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			// On return from the settings screen the flow continues with the storage permission
			// only if write access is now granted and both pending values are set; otherwise they
			// are cleared.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// True unless the device has a telephony manager without a phone
	private boolean hasTelephony() {
		// Returns true when there is no telephony manager, and false only for a phone type of
		// NONE.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setItemAsSound(int index, int soundType) {
		// Checks run in order and stop at the first failure with a toast: external storage
		// mounted, a playlist present, a valid index, not a live stream, and telephony for
		// ringtones.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
		// and replies through the receiver registered in onStart.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private String getSoundTypeName(int soundType) {
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(R.string.alarm_sound);
	}

	/**
	 * Keeps the cache states of the playlist items in sync with the AudioCacheService
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio39279 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks the playlist on a background thread, fixing each tracked item's cache flag against
		 * the file on disk, queuing downloads and updating play states; it returns whether
		 * anything changed, and onPostExecute refreshes the list only then.
		 */
		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// With caching disabled, every file check below is false, so cached items lose
				// their flag.
				boolean downloadEnabled = CacheSettings.isCacheEnabled();
				boolean clearMarkedEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in so no
					// entry counts as current.
					AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; ++i) {
						// Cancellation is checked before each item, so a cancel from onStop ends
						// the walk with the changes made so far.
						if (isCancelled()) {
							return new Boolean(changed);
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);

						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// A cached item whose file is gone, or has an empty name, loses its
							// flag; a DOWNLOADED item that is not flagged gets the flag when its
							// file exists and falls back to NONE otherwise, and both outcomes
							// count as changes.
							if (cacheItem.cached) {
								boolean fileOnDevice = downloadEnabled &&
										((activity.cacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (!fileOnDevice) {
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check for file and mark it as downloaded if found
								boolean fileOnDevice = downloadEnabled &&
										((activity.cacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (fileOnDevice) {
									activity.cacheService.setFlag(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// The state is taken from the cache item read before this iteration's
							// updates.
							CacheItem.CacheState state = cacheItem.state;

							// Start the download of queued entries
							if (clearMarkedEnabled && (state == CacheItem.CacheState.QUEUED)) {
								// QUEUED items start downloading only when auto-download is on and
								// the item is downloadable and not live.
								if (item.isDownloadable() &&
										!item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							}
							// Mark entries that are no longer playing as stopped
							else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								// An item still marked PLAYING or STREAMING that is not the
								// service's current item is set to STOPPED.
								if (!isPlayingCurrentPlaylist || !isCurrentAudioItem) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Set the state of the current item
						if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
							// The current item becomes STREAMING or PLAYING while playing, or
							// PAUSED; a stopped service leaves its state unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; play states are left as they
					// are.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; ++i) {
						if (isCancelled()) {
							return new Boolean(changed);
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String sourceUri = item.uri;
						if (activity.cacheService.isTracked(sourceUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUri);

							if (cacheItem.cached) {
								boolean fileOnDevice = downloadEnabled &&
										((activity.cacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (!fileOnDevice) {
									activity.cacheService.setFlag(sourceUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check for file and mark it as downloaded if found
								boolean fileOnDevice = downloadEnabled &&
										((activity.cacheService != null) &&
												(cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0) &&
												(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (fileOnDevice) {
									activity.cacheService.setFlag(sourceUri, true);
								} else {
									activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService != null) {
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object obj) {
			// The list refresh runs on the UI thread and is skipped after cancellation.
			boolean changed = ((Boolean) obj).booleanValue();

			if (!isCancelled() && changed) {
				// Update the recyclerview
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Utility methods
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Formats "title (artist, album, year)" with only the present parts; title "T", artist "A"
		// and year "Y" give "T (A, Y)". Remote items get a space and the uri appended, items
		// without a title use the uri alone, and the result is always wrapped in the listening_to
		// string.
		String message = "";

		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			// Format: title (artist, album, year)
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			if (hasArtist || hasAlbum || hasYear) {
				message = item.title + " (";
				if (hasArtist) {
					message += artist;
					if (hasAlbum) {
						message += ", " + album;
					}
					if (hasYear) {
						message += ", " + year;
					}
				} else if (hasAlbum) {
					message += album;
					if (hasYear) {
						message += ", " + year;
					}
				} else if (hasYear) {
					message += year;
				}
				message += ")";
			} else {
				message = item.title;
			}

			if (item.isRemote()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.uri;
			}
		} else {
			if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
				message = item.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	// Handles all onClick events using a Switch statement
	@Override
	public void onClick(View view) {
		// Routes every control button; the ids cover the music controls and the shuffle and repeat
		// indicators wired in onCreate.
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resumes at the playlist's current index, or index 0 with no playlist.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventPrefix();
					getString(R.string.Audio39279_activity_title);

					Analytics.trackEvent("Audio", "Play", "Audio39279");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// When the service is on this playlist, previous and next go to it; otherwise they
				// only move the activity playlist's cursor and redraw the list, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					// Only move within the activity's playlist
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

				}

				break;

			case R.id.indicator_shuffle:
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
				// naming the new state.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// The repeat indicator cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
				// ALL_TRACKS back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Methods for updating the refresh action in the ActionBar menu
	 */
	private void showRefreshProgress() {
		// Without the menu item the request is remembered, and onCreateOptionsMenu starts the
		// progress once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Requests the player's current state from the AudioService and updates the controls
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call; without one nothing else here runs. When the
		// service is missing or on another playlist, every control is reset to the stopped, "no
		// track" state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService == null) || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		} else {
			seekBar.setEnabled(true);
		}

		if (audioService.hasTrack()) {
			// Load the duration/position
			int total = audioService.getDuration();
			// The max is the duration, so positions from the service and the updater map straight
			// onto the bar.
			seekBar.setMax(total);

			// Set the track title unless one is already shown.
			if ((trackTitleView == null) || (statusText == null) ||
					statusText.equals(getString(R.string.no_track))) {
				// The service's title is written only when no title view is cached or no real
				// title is shown, which is why playTrack clears the cached view.
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Position and duration of -1 mean unknown and show as zero and "0:00".
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}

			// Starts the one-second update loop while the service is playing.
			if (audioService.isPlaying()) {
				// The player is playing so keep updating while it is
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A fresh listener is installed on every refresh; a user drag seeks only while the service
		// is on this playlist, though the label follows the thumb whenever a service exists.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The final button state comes from the service, further limited by updatePlayPauseButtons
		// to this playlist.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Requests a load from the playlist file; the manager treats a file older than maxAgeMillis by
	 * its own rules and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.action.LOAD", null,
				this, Audio39279_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39279_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39279.PlaylistManager.action.SAVE", null,
				this, Audio39279_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39279_playlist.json");

		// The playlist to write travels through the manager's static slot, set before the save
		// request goes out.
		Audio39279_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Update the visibility/state of the play and pause buttons.
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing elsewhere counts as not playing here, so the play button shows whenever the
		// service is on another playlist.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and only takes the accent colour; every other mode
		// restores the shuffle drawable in the secondary colour.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS keeps the plain drawable in the
		// accent colour, and OFF uses it in the secondary colour.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Displays a toast message on the screen
	private void showToast(String message) {
		// Null or empty messages are ignored, and one Toast is reused so a new message replaces
		// the shown one instead of queueing behind it.
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	// The text last set as the track title, kept across config changes.
	private String                    statusText;

	/**
	 * statusText is updated even when no title view exists, because other code compares it with
	 * the "no track" string and it is saved across recreation.
	 */
	private void setTrackTitle(String newText) {
		statusText = newText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}

	private void stopBlinking() {
		// The blinker is stopped only once the current-time view has been looked up, and the label
		// is then forced visible so a pause does not leave it hidden.
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Hands the given playlist to the AudioService, keeping its current track where possible
	private void loadPlaylistInto(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. A service playlist that matches
		// ours, or that the service lacks, leads straight to the hand-over; a different playlist
		// altogether returns without touching the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item is the one playing; otherwise
					// the playing item is searched in the new playlist, first as an item and then
					// by uri, and -1 means not found.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index outside the new playlist leaves its cursor where it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state, so the list shows the
				// same playing or paused state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
}
