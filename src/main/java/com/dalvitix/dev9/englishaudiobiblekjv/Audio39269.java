/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by binding to AudioService and sending it intents. The playlist is built
 * straight from string-array resources, or, when those resources mark it expandable, it is loaded
 * from or expanded into a JSON file by Audio39269_PlaylistManager, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. Binding and receiver registration happen in
 * onStart and are undone in onStop, so playback broadcasts only reach a visible activity.
 * AudioServiceReceiver updates the seek bar, title, play/pause buttons and a paused-time blink
 * only while the activity's playlist is the one the service holds. Context-menu groups route
 * tracks to track-info dialogs, sharing, cache downloads, or SetRingtoneService after the storage
 * and write-settings permission steps.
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
 * Acts as click listener for the control buttons and as the PlaylistAdapter callback for row taps
 * and row context menus, so every user action on the list arrives in this class.
 */
public class Audio39269 extends AndromoActivity
		implements View.OnClickListener,
				PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled queries
	 * it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Intent Action Strings
	private static final String AUDIO_ACTION_PLAY = "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY";
	private static final String AUDIO_ACTION_START = "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START";
	/**
	 * The broadcast names below are the actions onStart registers AudioServiceReceiver for; the
	 * receiver compares them with equals, so the sender must use exactly these strings.
	 */
	private static final String AUDIO_BROADCAST_STATE_CHANGED = "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED";
	private static final String AUDIO_BROADCAST_POSITION_CHANGED = "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED";
	private static final String AUDIO_BROADCAST_TRACK_CHANGED = "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED";
	private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_BROADCAST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR";

	// Intent Extra Keys
	private static final String AUDIO_EXTRA_TRACK_INDEX = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX";
	private static final String AUDIO_EXTRA_SEEK_POSITION = "com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION";
	private static final String AUDIO_EXTRA_STATE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE";
	private static final String AUDIO_EXTRA_NOW_PLAYING_TEXT = "com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT";
	private static final String AUDIO_EXTRA_ERROR_MESSAGE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE";
	private static final String AUDIO_EXTRA_PLAYER_TYPE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE";
	private static final String AUDIO_EXTRA_PLAYLIST_ID = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID";
	private static final String AUDIO_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String AUDIO_EXTRA_TITLE = "com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE";
	/**
	 * Carries a PendingIntent that reloads the playlist file; it is nested inside the
	 * download-then-play PendingIntent built for context group 11.
	 */
	private static final String AUDIO_EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT";
	private static final String AUDIO_EXTRA_FROM_URI = "com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI";
	private static final String AUDIO_EXTRA_AUTOPLAY = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY";
	private static final String AUDIO_EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT";

	// AudioCacheService Actions
	private static final String AUDIO_CACHE_SERVICE_DOWNLOAD_ACTION = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD";
	/**
	 * Used only when the cache service is not bound, so the delete request reaches the service as
	 * a started intent instead of a direct call.
	 */
	private static final String AUDIO_CACHE_SERVICE_DELETE_ACTION = "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE";

	// SetRingtoneService Extras
	private static final String RINGTONE_SERVICE_AUDIO_ITEM_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_SERVICE_AUDIO_FOLDER_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_SERVICE_RINGTONE_TYPE_EXTRA = "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE";

	// SetRingtoneService Broadcasts
	private static final String AUDIO_BROADCAST_RINGTONE_SET = "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET";
	private static final String AUDIO_BROADCAST_RINGTONE_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR";

	// PlaylistManager Broadcasts
	private static final String AUDIO_BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * These names include this activity's class, and onStart registers PlaylistManagerReceiver for
	 * all five of them.
	 */
	private static final String AUDIO_BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String AUDIO_BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String AUDIO_BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String AUDIO_BROADCAST_PLAYLIST_ERROR = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.broadcast.ERROR";

	// PlaylistManager Actions
	private static final String PLAYLIST_ACTION_EXPAND = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_ACTION_LOAD = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_SAVE = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39269.PlaylistManager.action.SAVE";

	// PlaylistManager Extras
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The extras hold resource ids of the same four string arrays onCreate reads, so an expanded
	 * playlist and a directly built one come from the same track data.
	 */
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_FILENAME = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_STATUS = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS";

	/**
	 * One file name is used for load, save and the reload intent, so all three refer to the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio39269_playlist.json";
	/**
	 * Set as the builder path for both the directly built playlist and the template handed to the
	 * manager before expansion.
	 */
	private static final String PLAYLIST_PATH = "Audio39269/playlist_341749_214224_39269";
	/**
	 * 24 hours, worked as 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the maximum file age on
	 * load, while onCreate passes 0 instead when a track-info dialog was open.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the permission request codes 1 to 3, which are the sound types.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private int controlsColor;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; saved across
	 * recreation and compared with the no_track string to decide whether the service's title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected and set back to null only in onDestroy, so most methods check
	 * it before every use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Many context actions call this directly when it is non-null and otherwise fall back to
	 * starting AudioCacheService with an intent carrying the same data.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheTask playlistCacheTask;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its rows and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by applyTrackInfo and saved in onSaveInstanceState, so a
	 * recreated activity can rebuild dialog 2 with the same contents.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while progress dialog 3 is up; onPrepareDialog for
	 * dialog 3 reads it, and a non-null saved value makes onCreate treat the info dialog as open.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose fetch returned no info; isNewMetadata compares against it
	 * so that stream is not fetched again, and it survives recreation through the saved state.
	 */
	volatile String lastBad7Html;
	/**
	 * Result of Playlist.isExpandable for this activity's resources; it selects between the
	 * manager-driven path and a direct build, and also governs onRestart and onStop saving.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both a playlist and the service are available; consumed in
	 * onServiceConnected or updateAdapter, whichever runs with both present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set to null when the menu drops
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-animation request made before the menu existed; onCreateOptionsMenu
	 * starts the animation when it sees this flag.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private MetadataLoader metadataLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Not reassigned in this class; only passed to ListNames.getName when building fallback share
	 * text.
	 */
	int selectedIndex = -1;
	/**
	 * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, with -1
	 * meaning none; pendingIndex holds the track position, and both survive the dialog and
	 * settings round trips.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	// Initial colors are set so the ImageView color filters get applied at startup
	private int foregroundColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
	 * from the toolbar theme.
	 */
	private int dimmedColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared on unbind, so onStart does not bind a second time while a
	 * connection callback is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * With these initial values the ringtone, notification and alarm context items are not added,
	 * while sharing is.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flips on every blink tick; the next tick shows the current-time view when it is true and
	 * hides it when it is false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from the track-info callbacks run on the
	 * thread that created it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start once playback is possible, read from the launch intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect it takes the service instance, refreshes the controls, and restarts the blink if
	 * this playlist is paused in the service. It then reconciles playlists: a non-empty service
	 * playlist that is the same list replaces the activity's copy, while an empty or missing one
	 * receives the activity's copy. Last, it consumes any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the running AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's own object means the current index and state the
						// service changes are the ones the list adapter shows.
						currentPlaylist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// The auto-play fields are reset here so that a later updateAdapter does not start
				// the same track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The cache connection keeps audioCacheService usable for direct calls; when it is null,
	 * callers send intents instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			// changeFile selects the shared cache data file first, and the per-activity file name
			// is then passed to mergeAndDelete.
			audioCacheService.mergeAndDelete("Audio39269_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears metadataLoader when the cache service goes away.
			metadataLoader = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Example: blinkVisible starts false, so the first tick hides the time, the second
			// shows it, and so on until stopBlink forces it visible.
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

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so the loop
			// ends on pause or stop; onStop sets seekBar to null, which also ends it.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared helper whether it is enabled for this activity, using the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39269_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39269_activity_title);

		// The controls layout is inflated into a ViewStub; if the stub is absent the screen has no
		// control bar, and every later lookup of those views checks for null.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout; applyColors
			// finds the bar by that id.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The field may already be set, so the view is looked up only when it is still null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the info dialog was showing or a track-info fetch was under way at save time;
		// either case makes the load below use a maximum age of 0.
		boolean wasShowingTrackInfo;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back at once so the bar does not flash the no_track text before
			// the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingTrackInfo = false;
		}
		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play extra, so rotating the screen does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager reports no load or expansion in progress, the playlist is chosen here;
		// otherwise an earlier instance's request is still running and its broadcast will deliver
		// the playlist.
		if (!Audio39269_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39269_track_types, R.array.Audio39269_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Worked case: fresh launch with no dialog gives 86,400,000 ms; a recreation with
				// the info dialog open or a fetch under way gives 0.
				loadPlaylistFromFile(!showingTrackInfo && !wasShowingTrackInfo ?
						PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// using the saved shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_PATH;
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39269_track_files,
						R.array.Audio39269_track_titles,
						R.array.Audio39269_track_descriptions,
						R.array.Audio39269_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.currentPlaylist = tracksBuilder.build();
				// Attaches or updates the adapter; if the service is already bound, this may also
				// start the pending auto-play.
				updateAdapter();
			}
		} else {
			// Recreation without saved state while the manager is busy still needs these flags so
			// the refresh action appears in the menu.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio39269_track_types, R.array.Audio39269_track_files);
			}
			// A playlist download was already running when the activity was re-created
			if (Audio39269_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A color of -1 takes the toolbar theme's primary color as foreground (left unchanged if there
	 * is no toolbar theme); any other value is used directly. dimmedColor becomes the theme's
	 * secondary color for that foreground, or equals the foreground when there is no theme. Play,
	 * pause, previous, next and the time and title texts get the foreground; shuffle and repeat
	 * get the dimmed color until updateShuffleIcon and updateRepeatIcon re-tint them for the
	 * current mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			foregroundColor = color;
		}
		dimmedColor = foregroundColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), foregroundColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}
	}

	@Override
	protected final void applyColors(int controlsColor, int toolbarColor) {
		if (controlsColor != -1) {
			this.controlsColor = controlsColor;
			LinearLayout audioServiceControl =
					(LinearLayout)findViewById(R.id.music_controls);
			if (audioServiceControl != null) {
				audioServiceControl.setBackgroundColor(this.controlsColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent(AUDIO_ACTION_START, null,
					this, AudioService.class);
			// Player type 0 is sent with the bind intent.
			playIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
			// in serviceConnection.onServiceConnected.
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter b = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
			b.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			b.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
			b.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
			b.addAction(AUDIO_BROADCAST_ERROR);
			// An intent matches a filter only if the filter lists every category the intent
			// carries, so adding DEFAULT also lets broadcasts that carry that category through.
			b.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
				// process reach the receiver.
				localBroadcastManager.registerReceiver(audioServiceReceiver, b);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter b = new IntentFilter(AUDIO_BROADCAST_RINGTONE_SET);
			b.addAction(AUDIO_BROADCAST_RINGTONE_ERROR);
			b.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, b);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter b = new IntentFilter(AUDIO_BROADCAST_PLAYLIST_LOADED);
			b.addAction(AUDIO_BROADCAST_PLAYLIST_NOT_LOADED);
			b.addAction(AUDIO_BROADCAST_PLAYLIST_SAVED);
			b.addAction(AUDIO_BROADCAST_PLAYLIST_EXPANDED);
			b.addAction(AUDIO_BROADCAST_PLAYLIST_ERROR);
			b.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, b);
			}
		}

		// Refreshes the controls right away; when the service is not yet bound this shows the idle
		// state until the connection callback runs.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio39269_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position and current track whenever the activity leaves the
		// foreground.
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio39269_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		// bindRequested is reset together with serviceBound so that the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these references stops progressRunnable and forces updatePlaybackUi to look the
		// views up and reset the title next time.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist with no tracks, only path, load mode, modes and owner, and stores it
	 * through the static setter before starting the EXPAND request with the four resource ids.
	 * SAVE_AFTER_EXPANDING is set to true. The refresh animation runs until
	 * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				PLAYLIST_ACTION_EXPAND, null,
				getApplicationContext(), Audio39269_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_PATH;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio39269_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra(PLAYLIST_EXTRA_FILES_RES_ID,
				R.array.Audio39269_track_files);
		i.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID,
				R.array.Audio39269_track_titles);
		i.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio39269_track_descriptions);
		i.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID,
				R.array.Audio39269_track_types);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		i.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(i);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
	 * the row savePosition stored. If the service is bound, a pending auto-play starts only when
	 * the service is stopped, or is paused on a different playlist.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, currentPlaylist,
					R.layout.audio_list_row_audio39269));
		} else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && !same). Example:
				// service playing this playlist makes both parts false, so nothing restarts, but
				// the pending fields are still cleared below.
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistMatches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistMatches =
						currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistMatches) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// The adapter can report RecyclerView.NO_POSITION (-1) for a row being removed, so
		// negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio39269_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39269");
	}

	/**
	 * Sets the playlist's current index first, so the list shows the selection even without a
	 * service. Playback is requested only when the adapter has an item at that position and the
	 * service is bound; the service then gets the playlist with retries reset and auto-resume off.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		if ((a != null ? (AudioItem)a.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi take the new title from the service.
			trackTitleView = null;
			// If the connection was lost, the play intent also re-binds, and onServiceConnected
			// refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * This named file holds REPEAT_MODE and PLAYLIST_MODE; the list position goes to the separate
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the icon, persists the
	 * mode's enum name, and shows the toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the activity's playlist. The service's playlist is shuffled again only when its
	 * order now differs from the activity's; when onServiceConnected made both fields the same
	 * object, hasSameOrder holds and the list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((currentPlaylist != null ?
						!servicePlaylist.hasSameOrder(currentPlaylist) :
						true)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored enum name, defaulting to OFF; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The playlist and service fallbacks apply only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedPreferences = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sharedPreferences = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
			// list, and is stored as 0.
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == RecyclerView.NO_POSITION) {
				scrollPosition = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPosition);
					if (currentPlaylist != null) {
						editor.putString("playerState",
								currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so
				// updateAdapter can scroll back to it.
				savePosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio39269_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39269");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Share text prefers the service's now-playing text unless it equals no_track, and
				// appends the uri for a remote item. Without a track in the service it uses the
				// label of the playlist's current item, and when the text is still empty it falls
				// back to a generic listening_to message.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					shareText = getTrackLabel(currentPlaylist.getCurrentItem());
				}
				String text = shareText.length() == 0
						? getString(R.string.listening_to, ListNames.getName(this, selectedIndex))
						: shareText;
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist as the activity, whether or not it is
		// actually playing.
		return audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isCellPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// Write-settings access is checked first; setRingtoneWithPermission then
					// checks the storage permission, and without settings access the user is sent
					// to the system settings screen and onActivityResult resumes.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sharingIntent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String shareText = getTrackLabel(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										ListNames.getName(this, selectedIndex));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog for
						// dialog 3 reads it to start the fetch.
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download-then-play: builds a PendingIntent to AudioService's play action
				// carrying the position, playlist id, manager prefix, title and a nested reload
				// PendingIntent, and hands it to the cache service with the download.
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator; with
						// flags 0 an existing matching PendingIntent would be returned with its
						// old extras, so distinct codes keep each request's extras.
						int startId = IdGenerator.next();
						Playlist savePlaylist = currentPlaylist;
						String streamTitle = audioItem.title;
						// Intent that plays the track once the download is done
						Intent piPlayIntent = new Intent(
								AUDIO_ACTION_PLAY, null,
								this, AudioService.class);
						piPlayIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, position);
						piPlayIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
						if (savePlaylist != null) {
							piPlayIntent.putExtra(AUDIO_EXTRA_PLAYLIST_ID, savePlaylist.id);
						}
						piPlayIntent.putExtra(AUDIO_EXTRA_PLAYLIST_MANAGER_PREFIX,
								Audio39269_PlaylistManager.getActionPrefix());
						if (streamTitle != null && !streamTitle.isEmpty()) {
							piPlayIntent.putExtra(AUDIO_EXTRA_TITLE, streamTitle);
						}
						Intent loadIntent = Audio39269_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						piPlayIntent.putExtra(AUDIO_EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, startId,
								piPlayIntent, 0);
						if (playIntent != null) {
							// A bound cache service is called directly; otherwise the same uri,
							// autoplay flag and PendingIntent travel in a started intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										audioItem.uri, false, true,
										playIntent);
							} else {
								Intent intent = new Intent(
										AUDIO_CACHE_SERVICE_DOWNLOAD_ACTION,
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(AUDIO_EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(AUDIO_EXTRA_AUTOPLAY, true);
								intent.putExtra(AUDIO_EXTRA_AUTOPLAY_INTENT, playIntent);
								startService(intent);
							}
							getEventName();
							getString(R.string.Audio39269_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39269");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent(
									AUDIO_CACHE_SERVICE_DOWNLOAD_ACTION,
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(AUDIO_EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(AUDIO_EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(position);
				getEventName();
				getString(R.string.Audio39269_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39269");
				break;
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio39269_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39269");
				break;
			case 16:
				// Pause is sent only when the row is the service's current track on this same
				// playlist.
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Restart from the beginning: for the service's current track it seeks to 0 and
				// also zeroes the stored progress; for any other row only the stored progress is
				// zeroed, and only when the cache service is bound.
				if (audioService != null && currentPlaylist != null) {
					boolean updated = false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									AUDIO_CACHE_SERVICE_DELETE_ACTION,
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(AUDIO_EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group listed above counts as handled, even when its guards skipped the action.
		return true;
	}

	/**
	 * Stores the type and row, then asks for the storage permission when it is missing, using the
	 * sound type (1 to 3) as the request code so onRequestPermissionsResult can map the answer
	 * back to a type. When the permission is already granted, the sound is set at once and the
	 * pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType serves as the request code, matching the code the
								// direct request below uses.
								ActivityCompat.requestPermissions(Audio39269.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								return;
							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, type);
			return;
		}
		// Maps the menu types 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
		// types.
		switch (type) {
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to onCancel instead.
	 */
	private void showPermissionDialog(String msg,
	                                  DialogInterface.OnClickListener onClick,
	                                  DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Keeps the pending type and row until onActivityResult, because the positive button leaves
	 * the app for the system write-settings screen.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app whose
						// permission the screen shows.
						intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					}
					default:
						pendingType = -1;
						pendingIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 the settings permission is granted at install time, so only M and later
		// need the runtime check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called from the fetch callbacks; clears the task and item at once, then posts the dialog
	 * work to the handler. The posted runnable removes progress dialog 3, fills the info fields,
	 * resets the scroll, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// After a failed live-stream fetch lastBad7Html equals this uri, so the second
					// event label is logged.
					if (isNewMetadata(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewMetadata(String url) {
		// A null url counts as not new, which keeps it from being fetched.
		return url != null && !url.equals(lastBad7Html);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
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
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View lineView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A null item, for example after a fetch was cancelled, posts an error runnable and
			// logs an event instead of fetching.
			final AudioItem finalItem = this.gettingTrackInfoItem;
			if (finalItem != null) {
				if (finalItem.type.isLiveStream()) {
					if (isNewMetadata(finalItem.uri)) {
						this.gettingTrackInfoItem = finalItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								if (info == null) {
									lastBad7Html = finalItem.uri;
								}
								showTrackInfo(finalItem, info);
							}
						};
						// The task is stored in trackInfoTask so that cancelling dialog 3 or
						// onDestroy can cancel it.
						StreamInfoTask task = new StreamInfoTask(new Audio39269$16(this, finalItem));
						trackInfoTask = task;
						task.execute(finalItem.uri);
						return;
					}
					// This stream's last fetch failed, so the dialog opens with empty info instead
					// of fetching again.
					showTrackInfo(finalItem, ShoutcastInfo.empty());
					return;
				}
				this.gettingTrackInfoItem = finalItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(ShoutcastInfo info) {
						showTrackInfo(finalItem, info);
					}
				};
				if (finalItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(new Audio39269$17(this, finalItem));
					trackInfoTask = task;
					try {
						String url = finalItem.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves the uri as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// If the asset can't be opened, the task and item are cleared so a later
						// dialog 3 does not find a stale fetch, and an error runnable is posted.
						trackInfoTask = null;
						this.gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio39269$18(this, finalItem));
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(new Audio39269$17(this, finalItem));
				trackInfoTask = task;
				task.execute(finalItem.uri);
				return;
			}
			if (handler != null) {
				handler.post(new Audio39269$19(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isCellPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without a
		// phone radio.
		return manager == null ||
				manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the row is
	 * invalid, the item is a live stream, or a ringtone is requested on a device without a phone
	 * radio. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(position)) {
					audioItem = currentPlaylist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams can't be used as ringtones
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(RINGTONE_SERVICE_AUDIO_ITEM_EXTRA, audioItem);
						intent.putExtra(RINGTONE_SERVICE_AUDIO_FOLDER_EXTRA,
								currentPlaylist.folder);
						intent.putExtra(RINGTONE_SERVICE_RINGTONE_TYPE_EXTRA, type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types setSound receives are mapped; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; a remote item then gets
	 * a space and its uri appended. Without a title the uri alone is used, and the result is
	 * always passed through the listening_to format.
	 */
	private String getTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artistText = item.artist;
				String albumText = item.album;
				String yearText = item.year;
				hasArtist =
						(artistText != null && artistText.length() > 0);
				hasAlbum =
						(albumText != null && albumText.length() > 0);
				hasYear =
						(yearText != null && yearText.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artistText;
						if (hasAlbum) {
							trackTitle += ", ";
							trackTitle += albumText;
						}
						if (hasYear) {
							trackTitle += ", ";
							trackTitle += yearText;
						}
					} else if (hasAlbum) {
						trackTitle += albumText;
						if (hasYear) {
							trackTitle += ", ";
							trackTitle += yearText;
						}
					} else if (hasYear) {
						trackTitle += yearText;
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				trackLabel = trackTitle;
			} else {
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		trackLabel = getString(R.string.listening_to, trackLabel);
		return trackLabel;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The service is handed the activity's playlist first, so the index in the
						// intent refers to that list.
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
						Intent intent = new Intent(
								audioService.getPlayAction(),
								null,
								Audio39269.this,
								audioService.getClass());
						intent.putExtra(AUDIO_EXTRA_TRACK_INDEX,
								currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
						intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
						startService(intent);
						getEventName();
						getString(R.string.Audio39269_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39269");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								Audio39269.this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								Audio39269.this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(
								audioService.getPreviousAction(),
								null,
								Audio39269.this,
								audioService.getClass());
						startService(intent);
					} else if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio39269.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(
								audioService.getNextAction(),
								null,
								Audio39269.this,
								audioService.getClass());
						startService(intent);
					} else if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio39269.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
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
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * With the menu item present, its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
			return;
		}
		startProgressWhenActionReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up again each time because onStop clears it. With the service on this
	 * playlist it enables seeking, sets max and positions, takes the title from the service when
	 * none is shown, and restarts the one-second ticks if playing. Otherwise it resets the
	 * controls to "0:00" and no_track, stops the blink and redraws the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is used only when no view is cached or the status is
					// missing or no_track, so an error message set earlier is not overwritten.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by the ticks and
						// broadcasts, so only a drag seeks the service.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				setPlayPauseVisible(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null) {
				a.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylistFromFile(long maxAge) {
		Intent i = new Intent(
				PLAYLIST_ACTION_LOAD, null,
				Audio39269.this, Audio39269_PlaylistManager.class);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		i.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(i);
	}

	/**
	 * The playlist is stored through the static setter before the SAVE request is started, so the
	 * manager is given the activity's current copy.
	 */
	private void savePlaylistToFile() {
		Intent i = new Intent(
				PLAYLIST_ACTION_SAVE, null,
				Audio39269.this, Audio39269_PlaylistManager.class);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio39269_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(i);
	}

	/**
	 * Play is shown unless the caller says playing and the service holds this playlist; pause is
	 * shown in the opposite case, so exactly one of the two is visible when both exist.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean showPlay = !playing || !isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the foreground; every other mode resets
	 * the drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorView =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicatorView.setColorFilter(foregroundColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicatorView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(dimmedColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain drawable in the
	 * foreground color; OFF and unlisted modes use the plain drawable, dimmed.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(dimmedColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(foregroundColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(foregroundColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(dimmedColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text) {
		// Null or empty text is ignored; otherwise the shared toast's text is replaced and shown
		// again.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the saved state still holds the
		// latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopBlink() {
		// The timer may stop during a hidden phase, so the time view is forced visible afterwards.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty name, and an existing file at the path
		// the service reports for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
		// A status of 0 shows offline. Artist, album and year are always cleared, so those rows
		// stay hidden for a stream.
		if (info != null && info != ShoutcastInfo.empty()) {
			String line = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + line + line + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
					getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
					line + getString(
							R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) +
					line + getString(
							R.string.metadata_peak_listeners,
							info.peakListeners) +
					line + getString(
							R.string.metadata_max_listeners,
							info.maxListeners) +
					line + getString(
							R.string.metadata_bitrate,
							info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void resetProgress() {
		// Looks the seek bar up if onStop cleared it, then zeroes both the bar and the time text.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist playlist) {
		// Runs only when both the service and the playlist exist; without a service playlist it
		// simply hands the new playlist to the service.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// If the service is on a different list, it is left alone and keeps its own
				// playlist, since the return also skips setPlaylist.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service index is -1 but its current item X sits at row 5 of the
					// new list; indexOf, or indexOfUri as a second try, finds 5 and it becomes the
					// current index.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = playlist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the new list's rows show playing or
				// paused correctly.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!AUDIO_BROADCAST_RINGTONE_SET.equals(action)) {
				AUDIO_BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, sync it with
		 * the service and refresh the list; LOADED also saves the file and refreshes the controls,
		 * and EXPANDED stops the refresh animation. NOT_LOADED starts an expansion. Among errors,
		 * only ERROR_EXPANDING has an effect, which is stopping the animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AUDIO_BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Only hand the new playlist to the service if it isn't playing another one
				boolean preserveCurrentTrackState = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio39269_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(currentPlaylist);
					updateAdapter();
					updateModeIcons();
					savePlaylistToFile();
					if (preserveCurrentTrackState) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// Restores the blink when this playlist is paused in the service, because the
					// controls were just rebuilt.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if (AUDIO_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (AUDIO_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean preserveCurrentTrackState = audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio39269_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(currentPlaylist);
					updateAdapter();
					updateModeIcons();
					if (preserveCurrentTrackState) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if (AUDIO_BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// nothing to do
			} else if (AUDIO_BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String statusString = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name this enum lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this activity's playlist. A state
		 * change updates the buttons, time, title and blink and then redraws the rows; position,
		 * title and error broadcasts update only their own views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra(AUDIO_EXTRA_STATE);
				intent.getIntExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button and resets the time to "0:00" before
						// the track starts.
						setPlayPauseVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						setPlayPauseVisible(false);
						stopBlink();
						// A title other than no_track is cleared to empty, while no_track itself
						// is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi restarts progressRunnable, which stopped itself when
						// playback paused or stopped.
						updatePlaybackUi();
						setPlayPauseVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayPauseVisible(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(AUDIO_EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlaying = intent.getStringExtra(AUDIO_EXTRA_NOW_PLAYING_TEXT);
				// Empty text shows no_track; while the service is stopped, new text is blanked
				// unless the bar already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action)) {
				// nothing to do
			} else if (AUDIO_BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(AUDIO_EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reconciles the cache state of each playlist item with the files and the player
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * The task reads everything through this field, so it has to be assigned before execute.
		 */
		Audio39269 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean canReadCache = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A flagged item loses its flag when reading the cache is
									// disabled or its file no longer exists.
									if (!(canReadCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A current item that is neither playing nor paused keeps its
									// status, and continue skips marking the list as changed.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					int size = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed because AsyncTask is used without type parameters; onPostExecute casts it back
			// to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}
	}
}
