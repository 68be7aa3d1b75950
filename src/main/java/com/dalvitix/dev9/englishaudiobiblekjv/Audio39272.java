/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. The playlist is either
 * built here from resource arrays or loaded, expanded and saved by Audio39272_PlaylistManager.
 * That manager hands finished playlists over through its static current-playlist slot and
 * announces them by local broadcast. AudioServiceReceiver turns service broadcasts into seek bar,
 * time, title and button updates, while onStart binds and registers and onStop unregisters,
 * unbinds and asks for a save. Each row's context menu offers track info, sharing, download and
 * cache actions, and setting a track as a ringtone, notification or alarm sound after a two-step
 * permission flow. Shuffle and repeat choices persist in a private preferences file and are pushed
 * to both the local and the service playlist.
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
 * Listens for transport button clicks itself and receives row taps and row context-menu requests
 * from PlaylistAdapter, so a single activity instance routes all user input for the list and the
 * controls.
 */
public class Audio39272 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	/**
	 * Managed dialog ids. The nested listener and runnable classes call removeDialog(3) and
	 * showDialog(2) with literal numbers, so these two values must not change unless those calls
	 * change with them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each value serves as the menu group id of a context entry, while the entry's item id carries
	 * the track position. The three tone values also serve as permission request codes, so they
	 * must stay distinct from each other and from the other codes the activity passes to the
	 * framework.
	 */
	private static final int AUDIO_TRACK_RINGTONE_CONTEXT_MENU = 1;
	private static final int AUDIO_TRACK_NOTIFICATION_TONE_CONTEXT_MENU = 2;
	private static final int AUDIO_TRACK_ALARM_TONE_CONTEXT_MENU = 3;
	private static final int AUDIO_TRACK_SHARE_CONTEXT_MENU = 4;
	private static final int AUDIO_TRACK_INFO_CONTEXT_MENU = 6;
	private static final int AUDIO_TRACK_DOWNLOAD_AND_PLAY_CONTEXT_MENU = 11;
	private static final int AUDIO_TRACK_DOWNLOAD_CONTEXT_MENU = 12;
	private static final int AUDIO_TRACK_DELETE_CONTEXT_MENU = 13;
	private static final int AUDIO_TRACK_PLAY_CONTEXT_MENU = 14;
	private static final int AUDIO_TRACK_STREAM_CONTEXT_MENU = 15;
	private static final int AUDIO_TRACK_PAUSE_CONTEXT_MENU = 16;
	private static final int AUDIO_TRACK_STOP_CONTEXT_MENU = 17;
	private static final int AUDIO_TRACK_RESET_CONTEXT_MENU = 18;
	private static final int AUDIO_TRACK_REMOVE_DOWNLOAD_CONTEXT_MENU = 19;

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity and queried through isHelperEnabled with the key
	 * "none".
	 */
	private static final AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	private int controlsColor;

	private View trackInfoView;
	/**
	 * Text fields for the track info dialog. showTrackInfo and the metadata listeners fill them,
	 * onPrepareDialog copies them into views, and onSaveInstanceState and onCreate carry them
	 * across recreation under the matching keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Holds the item whose info lookup is in progress, and null when none is. It is saved as a
	 * parcelable, so after recreation onCreate knows a lookup was pending and asks the playlist
	 * manager for a load with a zero maximum age.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last stream URL whose lookup failed with code -3 or -1, as recorded by
	 * TrackInfoDownloadListener.onError. It is volatile so a write from any thread is visible to
	 * the UI-thread check in hasNewTrackInfo.
	 */
	volatile String lastTrackInfoHtml;

	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask cacheTask;

	/**
	 * bindingStarted blocks a second bindService call between onStart and the connection callback.
	 * playlistExpandable selects whether the playlist comes from the manager service or is built
	 * locally.
	 */
	private boolean bindingStarted, playlistExpandable;
	/**
	 * When true, the first track starts once both a service and a playlist are available.
	 * onServiceConnected and refreshPlaylistView clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem is non-null only while the options menu contains the refresh entry.
	 * startProgressWhenReady records that the spinner was asked for before that menu item existed,
	 * so onCreateOptionsMenu can start it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady, needRefresh;
	/**
	 * True while the info dialog is open. onPrepareDialog skips filling the dialog when this is
	 * false, and the dialog's OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private MetadataLoader trackInfoLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	private String statusText;
	private Toast toast = null;

	/**
	 * Passed to ListNames.getName to build the fallback share text when no better description of
	 * the track is available.
	 */
	int currentTrackIndex = -1;
	/**
	 * Remember which tone action and which row are waiting on a permission step; -1 means none.
	 * Every exit path of the permission flow resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackPosition = -1;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Starting tint values that stay in effect until applyThemeColors replaces them with theme
	 * colors.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is set in onServiceConnected and cleared on disconnect and in onStop.
	 * cacheBound follows the cache connection the same way.
	 */
	private boolean serviceBound = false, cacheBound = false;
	/**
	 * Each flag gates two things: whether its context menu entry is added, and whether the
	 * matching branch in onContextItemSelected acts at all.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareOption = true;
	/**
	 * Flipped on every tick of titleBlinker so the elapsed-time label alternates between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor while the activity is being constructed, so posted
	 * runnables run on the main thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index requested through the "AutoPlayTrack" intent extra, read only on a fresh start.
	 * A value of -1 means no request, and the field is reset to -1 after its first use.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	protected final boolean isHelperEnabled() {
		// Delegates to the shared static helper, passing this activity and the fixed key "none".
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39272_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		this.setActivityTitle(R.string.Audio39272_activity_title);

		// The controls layout is inflated into the stub at runtime. With NO_ID the inflated root
		// keeps the id given in its own layout, which applyColors later looks up as
		// R.id.music_controls.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields and looked up only when null, so updatePlayButtons can
		// reuse the same references later.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The recycler must exist in audio_main because it is used without a null check. A fixed
		// size lets RecyclerView skip re-measuring itself when rows change.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needTrackInfo = false;
		// Restores the state written by onSaveInstanceState. The string keys here must match those
		// used there exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last title straight away, so the bar is not blank while the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// Intent extras are read only when there is no saved state, so recreating the activity
		// after a rotation does not replay an auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, this activity decides where the playlist comes from. Otherwise
		// it waits for the manager's broadcast and only restarts the spinner if an expansion is
		// running.
		if (!Audio39272_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only need to build playlist if PlaylistManager is not already loading it
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39272_track_types,
					R.array.Audio39272_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Kick off the playlist manager if asynchronous playlist expansion is enabled
				final long maxAgeMillis;
				// The maximum age is passed through as MAX_AGE_MILLISECS. It is 0 when an info
				// dialog is open or pending, and otherwise 86,400,000 ms, which equals 24 × 60 ×
				// 60 × 1000.
				if (showingTrackInfo || needTrackInfo) {
					maxAgeMillis = 0;
				} else {
					// One day
					maxAgeMillis = 86400000L;
				}
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// Otherwise just build it locally in this activity
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// The same path string is used in expandPlaylist. addTracks returns a second
				// builder that carries the track arrays, and the modes and owner name are set on
				// that builder before build.
				expander.path = "Audio39272/playlist_341749_214224_39272";
				Playlist.PlaylistBuilder trackExpander = expander.addTracks(this,
						R.array.Audio39272_track_files, R.array.Audio39272_track_titles,
						R.array.Audio39272_track_descriptions, R.array.Audio39272_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				// Built synchronously, so the adapter has data right away. onServiceConnected
				// later hands this playlist to the service if the service's own playlist is null
				// or empty.
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39272_track_types,
						R.array.Audio39272_track_files);
				// On a fresh start while the manager is busy, the refresh menu entry is kept only
				// for expandable playlists.
				needRefresh = playlistExpandable;
			}
			if (Audio39272_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		// Stores the current screen rotation in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// The argument -1 tells applyThemeColors to take its accent from the toolbar theme instead
		// of an explicit color.
		applyThemeColors(-1);
	}

	/**
	 * A color of -1 means the accent is read as the primary color of the toolbar theme. If that
	 * theme attribute resolves to 0, accentColor keeps its previous value. The inactive color
	 * starts equal to the accent and becomes the theme's secondary color when a theme exists.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				Context themeContext = ThemeUtils.getThemedContext(this, currentTheme);
				accentColor = ThemeUtils.getPrimaryColor(themeContext);
			}
		} else {
			accentColor = color;
		}
		inactiveColor = accentColor;
		int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, currentTheme);
			inactiveColor = ThemeUtils.getSecondaryColor(themeContext, accentColor);
		}

		// Play, pause, previous, next, the title and both time labels get the accent. Shuffle and
		// repeat get the inactive color until updateShuffleIcon and updateRepeatIcon retint them
		// for the current mode.
		ImageView playButton = this.findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = this.findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView currentTitle = this.findViewById(R.id.track_title);
		if (currentTitle != null) currentTitle.setTextColor(accentColor);

		TextView currentView = this.findViewById(R.id.time_current);
		if (currentView != null) currentView.setTextColor(accentColor);

		ImageView prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = this.findViewById(R.id.next);
		if (nextButton != null) nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = this.findViewById(R.id.time_total);
		if (totalView != null) totalView.setTextColor(accentColor);
	}

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls background unchanged. The foreground is passed
		// through as-is, so -1 there again means theme colors.
		if (backgroundColor != -1) {
			this.controlsColor = backgroundColor;
			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	private static String getEventName() {
		// Lower-casing "Audio" gives "audio", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens only when not already bound and no bind is in flight. The player type
		// extra is fixed at 0, and BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only while their field is null. onStop unregisters them and
		// nulls the fields, so each onStart/onStop pair registers and unregisters exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcast.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}

		// Runs before the service connects as well. With audioService still null it shows the idle
		// state: seek bar disabled, 0:00 times and the no_track title.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the stopped state reacts to the manager status. EXPANDED triggers
		// expandPlaylist, and SAVED triggers a load with a one-day maximum age; other statuses do
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio39272_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		super.onPause();
		// Each pause writes the list scroll position, playback state and current index, so
		// refreshPlaylistView can scroll back to the same row.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Save if activity is stopped (other activity in foreground)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();
		// The save is requested only when the manager is neither saving nor expanding.
		// requestPlaylistSave publishes the current playlist through the manager's static slot
		// before starting it.
		if (playlistExpandable &&
				!Audio39272_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Resetting both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = bindingStarted = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These references are dropped so updateControls and the stopped-state handler look them
		// up afresh. progressUpdater also stops rescheduling once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info lookup and clears pendingItem. Stopping the blinker ends its
		// tick callbacks before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets retainingInstance during a configuration-change retain; onPause resets it to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when a lookup is running, so onCreate's null check
		// tells the two cases apart.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through the ServiceBinder's serviceRef; the result is
			// null-checked below before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateControls();

			// If the service is already paused on this playlist when the connection arrives, the
			// time label starts blinking straight away.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) titleBlinker.start();
				}
			}

			// Reconciles the two playlists. An empty or missing service playlist receives this
			// one. The same playlist makes this activity adopt the service's instance, so both
			// share one object and the adapter shows the service's current index. A different
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Put this activity's playlist into service
					audioService.setPlaylist(playlist);
					// The retry counter is reset and auto-resume is turned off whenever the
					// playlist is handed over or adopted.
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's instance of the same playlist
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					PlaylistAdapter playlistAdapter;
					if (adapter != null) {
						playlistAdapter = (PlaylistAdapter) adapter;
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track index takes precedence over autoPlayPending. Both are cleared,
				// so the auto-play fires only once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Icons reflect the modes stored in preferences, which may differ from the adopted
			// service playlist's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference remains and is still used by
			// later null checks.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// On connect the cache service switches to the shared "audio_cache.dat" file and then
			// merges and deletes this activity's own cache file, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio39272_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears cacheBound and drops trackInfoLoader when the cache service disconnects.
			trackInfoLoader = null;
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio39272_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39272");
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		// Does nothing without a playlist or for an out-of-range row, so no menu entries are added
		// in those cases.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Each entry stores the action in its group id and the row position in its item id;
			// onContextItemSelected reads both back.
			contextMenu.add(AUDIO_TRACK_INFO_CONTEXT_MENU, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry additionally requires a phone radio. Notification and alarm entries
		// only need their flags.
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(AUDIO_TRACK_RINGTONE_CONTEXT_MENU, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(AUDIO_TRACK_NOTIFICATION_TONE_CONTEXT_MENU, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(AUDIO_TRACK_ALARM_TONE_CONTEXT_MENU, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(AUDIO_TRACK_SHARE_CONTEXT_MENU, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position. An id of -1 marks an item that did not come from
		// onCreateItemContextMenu.
		final int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case AUDIO_TRACK_INFO_CONTEXT_MENU:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Tone actions need write-settings access first, then storage access. Without write
			// settings, a dialog sends the user to system settings, and onActivityResult with code
			// 50 continues to the storage step.
			case AUDIO_TRACK_RINGTONE_CONTEXT_MENU:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_TRACK_RINGTONE_CONTEXT_MENU, position);
					} else {
						requestWriteSettingsPermission(AUDIO_TRACK_RINGTONE_CONTEXT_MENU, position);
					}
				}
				return true;
			case AUDIO_TRACK_NOTIFICATION_TONE_CONTEXT_MENU:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_TRACK_NOTIFICATION_TONE_CONTEXT_MENU, position);
					} else {
						requestWriteSettingsPermission(AUDIO_TRACK_NOTIFICATION_TONE_CONTEXT_MENU, position);
					}
				}
				return true;
			case AUDIO_TRACK_ALARM_TONE_CONTEXT_MENU:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_TRACK_ALARM_TONE_CONTEXT_MENU, position);
					} else {
						requestWriteSettingsPermission(AUDIO_TRACK_ALARM_TONE_CONTEXT_MENU, position);
					}
				}
				return true;
			// The share text comes from buildShareText. If that text is empty, a fallback names
			// the list through ListNames, and the result is sent as plain text with ACTION_SEND.
			case AUDIO_TRACK_SHARE_CONTEXT_MENU:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String shareText = buildShareText(selectedItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ListNames.getName(this, currentTrackIndex));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				return true;
			// Downloads only downloadable, non-live items. A bound cache service is called
			// directly. Otherwise an explicit DOWNLOAD intent with AUTOPLAY false starts the cache
			// service.
			case AUDIO_TRACK_DOWNLOAD_CONTEXT_MENU:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				return true;
			// Cancelling a download requires a bound cache service; there is no intent fallback
			// here.
			case AUDIO_TRACK_DELETE_CONTEXT_MENU:
				if (playlist != null && cacheService != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;
			// Builds a PLAY intent for AudioService with the track index, playlist id and manager
			// prefix, plus a PendingIntent that reloads "Audio39272_playlist.json". The PLAY
			// intent is wrapped as the autoplay PendingIntent passed with the download request.
			case AUDIO_TRACK_DOWNLOAD_AND_PLAY_CONTEXT_MENU:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep the two PendingIntents
						// distinct. PendingIntents whose intents differ only in extras would
						// otherwise match and be reused.
						final int reqCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = selectedItem.title;
						Intent playerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
								null, this, AudioService.class);
						playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
						playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
								Audio39272_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
						}
						final String playlistFilename = "Audio39272_playlist.json";
						Intent loadIntent = Audio39272_PlaylistManager.createLoadIntent(this, playlistFilename);
						final PendingIntent playlistIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);
						playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
						final PendingIntent autoPlayIntent = PendingIntent.getService(this,
								reqCode, playerIntent, 0);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
							} else {
								Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
							getEventName();
							getString(R.string.Audio39272_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39272");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// The play and stream entries behave the same: both call playTrack with the row
			// position.
			case AUDIO_TRACK_PLAY_CONTEXT_MENU:
				playTrack(position);
				getEventName();
				getString(R.string.Audio39272_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39272");
				return true;
			case AUDIO_TRACK_STREAM_CONTEXT_MENU:
				playTrack(position);
				getEventName();
				getString(R.string.Audio39272_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39272");
				return true;
			case AUDIO_TRACK_PAUSE_CONTEXT_MENU:
				// Pause and stop are sent only when the row is the current track of the playlist
				// the service is playing; any other row does nothing.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null, Audio39272.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;
			case AUDIO_TRACK_STOP_CONTEXT_MENU:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
								null, Audio39272.this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;
			case AUDIO_TRACK_RESET_CONTEXT_MENU:
				// When the row is the track being played, this seeks to 0 and clears the cached
				// progress. For any other row only the cached progress is cleared, which needs the
				// cache service. The list is redrawn only if one of these ran, and nothing happens
				// without audioService.
				boolean changed = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						changed = true;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
					} else {
						if (cacheService != null) {
							changed = true;
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case AUDIO_TRACK_REMOVE_DOWNLOAD_CONTEXT_MENU:
				// Deletes the cached file directly when bound, or through an explicit DELETE
				// intent that starts the cache service.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
							startService(serviceIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Records the pending action before any check, because the dialog callbacks and
	 * onRequestPermissionsResult read these fields instead of their arguments.
	 */
	private void requestStoragePermission(int reqCode, int trackIndex) {
		pendingPermissionType = reqCode;
		pendingTrackPosition = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Explain why the permission is needed before asking again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the dialog's OK button issues the real request. Cancel
				// or back clears the pending state.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio39272.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												}, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, reqCode);
			}
		} else {
			// Permission is already granted, so the action runs now. Example: a ringtone request
			// for row 4 stores type 1 and position 4, then calls setAsSound(4, TYPE_RINGTONE) and
			// clears both fields.
			switch (reqCode) {
				case AUDIO_TRACK_RINGTONE_CONTEXT_MENU:
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case AUDIO_TRACK_NOTIFICATION_TONE_CONTEXT_MENU:
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case AUDIO_TRACK_ALARM_TONE_CONTEXT_MENU:
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackPosition = -1;
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, and the which argument tells them apart. Dismissing by
		// back or by touching outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case AUDIO_TRACK_RINGTONE_CONTEXT_MENU: {
				// An empty grantResults array, as from an interrupted request, is treated as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case AUDIO_TRACK_NOTIFICATION_TONE_CONTEXT_MENU: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case AUDIO_TRACK_ALARM_TONE_CONTEXT_MENU: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared after every result, whether granted, denied or unknown.
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	private void requestWriteSettingsPermission(final int reqCode, int trackIndex) {
		pendingPermissionType = reqCode;
		pendingTrackPosition = trackIndex;
		// Keeps the pending action across a trip to the system write-settings screen for this
		// package, started with request code 50 so onActivityResult can continue the flow.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
								Audio39272.this.startActivityForResult(writeSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	@SuppressWarnings("deprecation")
	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) write-settings access is not granted at runtime, so this
		// always reports true there.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		// The task and pending item are cleared before posting, so a cancel arriving meanwhile
		// finds nothing to cancel. The dialog work runs through the handler on the main thread.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The check is by identity. Only the exact object returned by
					// ShoutcastInfo.empty() counts as no metadata.
					if (result != null && result != ShoutcastInfo.empty()) {
						// Example: title "Psalm 23" and song title "Live" give "Psalm 23", an
						// empty line, then "Live". The stream status text becomes five lines:
						// status, current and unique listeners, peak, maximum, and bitrate.
						String crlf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// result.status of 0 selects the offline text. Any other value selects the
						// online text.
						trackInfoShoutcast =
								getString(result.status == 0
										? R.string.metadata_status_offline
										: R.string.metadata_status_online)
										+ crlf + getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
										+ crlf + getString(R.string.metadata_peak_listeners,
										result.peakListeners)
										+ crlf + getString(R.string.metadata_max_listeners,
										result.maxListeners)
										+ crlf + getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description always comes from the playlist item. The scroll offset is
					// reset so a new dialog opens at the top.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Records one analytics label when the URL differs from the last failed lookup
					// and another when it matches.
					if (hasNewTrackInfo(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean hasNewTrackInfo(String url) {
		// Returns true when the URL is non-null and differs from the last failed lookup. Example:
		// after a failure recorded "a" for a stream URL, a later call with "a" returns false and
		// one with "b" returns true.
		return url != null && !url.equals(lastTrackInfoHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO: {
				// Progress indicator while track info is loaded
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the managed
				// dialog, so the next showDialog builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// onPrepareDialog runs before every showing of a managed dialog. The info dialog is
			// filled only while showingTrackInfo is set and its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView title = trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title.setText(trackInfoTitle);
				} else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = trackInfoView.findViewById(R.id.artist_text);
			// Each section, heading, line and text is shown only when its field is non-empty and
			// hidden otherwise. Empty fields, such as those blanked by showTrackInfo, leave no
			// empty rows.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artist != null) artist.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (album != null) album.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (year != null) year.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcast != null) shoutcast.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted because the text has just been set and has not been
						// laid out yet. Scrolling immediately could be clamped to the old height.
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
				if (description != null) description.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks a lookup by item kind: live streams use StreamInfoTask, assets use
			// AssetInfoTask, and all other items use FileInfoTask. Each task is stored in
			// trackInfoTask so a cancel can reach it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewTrackInfo(item.uri)) {
						// Get stream metadata from the server
						pendingItem = item;
						TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo result) {
								showTrackInfo(item, result);
							}
						};
						// TrackInfoDownloadListener both forwards the result to showTrackInfo and
						// records failing URLs through onError.
						StreamInfoTask downloader = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
						trackInfoTask = downloader;
						downloader.execute(new String[] {item.uri});
					} else {
						// A stream whose URL failed before skips the network and goes straight to
						// showTrackInfo with the empty result, showing only the title and
						// description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					return;
				}
				pendingItem = item;

				TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

					@Override
					public void onTrackInfo(ShoutcastInfo result) {
						showTrackInfo(item, result);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoMetadataListener(this, item));
					trackInfoTask = assetTask;
					try {
						final String uri = item.uri;
						final String playlistPath = playlist != null ? playlist.folder : null;
						final String assetPath;
						// Asset paths are relative to the playlist folder when it is set. For
						// example, folder "audio" and uri "a.mp3" give "audio/a.mp3". Without a
						// playlist the uri is used as it is.
						if (playlistPath != null && !"".equals(playlistPath)) {
							assetPath = playlistPath + "/" + uri;
						} else {
							assetPath = uri;
						}
						// openFd throws for an asset that does not exist and for an asset stored
						// compressed in the package. The catch below handles both cases.
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();
						// When the asset cannot be opened, the progress dialog is removed and the
						// info dialog shows the item's title and description only.
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoErrorRunnable(this, item));
						}
					}
				} else {
					// Non-asset items pass the URI string to FileInfoTask. Its result arrives
					// through the same metadata listener used for assets.
					FileInfoTask streamTask = new FileInfoTask(new TrackInfoMetadataListener(this, item));
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {item.uri});
				}
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog is dropped
			// and a toast says so.
			if (handler != null) {
				handler.post(new UnableToGetTrackInfoRunnable(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// The result code is not read. Access is checked again with canWriteSettings, and
				// the flow moves to the storage step only if both pending values are still set.
				if (canWriteSettings()) {
					// User accepted WRITE_SETTINGS permission
					// Go ahead and request storage permission
					if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
						requestStoragePermission(pendingPermissionType, pendingTrackPosition);
					}
				} else {
					// User denied WRITE_SETTINGS permission
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		// Defaults to true when there is no TelephonyManager. It returns false only when the phone
		// type is PHONE_TYPE_NONE.
		boolean isTelephonyEnabled = true;
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isTelephonyEnabled = false;
			}
		}
		return isTelephonyEnabled;
	}

	/**
	 * Set item at position to specified sound type.
	 *
	 * @param position The list position of the item to set
	 * @param type     The type of tone (ringtone, notification, alarm)
	 */
	private void setAsSound(int position, final int type) {
		// Each precondition that fails shows its own toast: mounted external storage, a playlist,
		// a valid row, and a non-live item. The service handles the actual write, and its result
		// broadcasts go to SetRingtoneReceiver.
		boolean canSaveFile = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (canSaveFile) {
			if (playlist != null) {
				final AudioItem selectedItem;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				} else {
					selectedItem = null;
				}

				if (selectedItem != null) {

					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(Audio39272.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					final boolean hasTelephony = hasTelephony();
					// Notification and alarm sounds are allowed on any device; the ringtone type
					// additionally needs telephony.
					if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					} else {
						Toast.makeText(Audio39272.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio39272.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		final String ringtoneTypeName;
		// Only the three RingtoneManager types used by setAsSound are accepted; any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	private String buildShareText(AudioItem selectedItem) {
		String trackInfo = "";
		if (selectedItem != null) {
			String title = selectedItem.title;
			// An untitled item falls back to its URI alone. A titled item gets its non-empty
			// album, artist and year, in that order, joined with ", " inside parentheses.
			if (title == null || title.length() == 0) {
				String fileUrl = selectedItem.uri;
				if (fileUrl != null && fileUrl.length() > 0) {
					trackInfo = selectedItem.uri;
				}
			} else {
				String composer = selectedItem.album;
				String soloists = selectedItem.artist;
				String conductor = selectedItem.year;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasSoloists = soloists != null && soloists.length() > 0;
				boolean hasConductor = conductor != null && conductor.length() > 0;
				// Example: title "Genesis 1", album "Old Testament", empty artist and year "1611"
				// give "Genesis 1 (Old Testament, 1611)". With all three empty, the title stays
				// bare.
				if (hasComposer || hasSoloists || hasConductor) {
					title += " (";
					if (hasComposer) {
						title += composer;
						if (hasSoloists) {
							title += ", " + soloists;
						}
						if (hasConductor) {
							title += ", " + conductor;
						}
					} else {
						if (hasSoloists) {
							title += soloists;
							if (hasConductor) {
								title += ", " + conductor;
							}
						} else {
							if (hasConductor) {
								title += conductor;
							}
						}
					}
					title += ")";
				}
				trackInfo = title;
				// Remote items also get their URI after a space, so the shared text carries a
				// playable link.
				if (selectedItem.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += selectedItem.uri;
				}
			}
		}
		// Whatever was built is wrapped in the listening_to string, even when trackInfo is still
		// empty.
		return getString(R.string.listening_to, trackInfo);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		final int id = v.getId();
		if (id == R.id.play) {
			// The playlist is handed to the service before PLAY is sent, so the index refers to
			// it. The index is the playlist's current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, Audio39272.this, audioService.getClass());
				int playlistIndex = 0;
				if (playlist != null) {
					playlistIndex = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
						playlistIndex);
				serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getString(R.string.Audio39272_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39272");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, Audio39272.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, Audio39272.this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it is playing this playlist. Otherwise
			// they just move the local playlist's cursor and redraw the list, without starting
			// playback.
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, Audio39272.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService
						.getNextAction(), null, Audio39272.this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle has two states, so each tap flips between SEQUENTIAL and SHUFFLE.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step shows a toast naming the
			// new mode.
			switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Start the refresh animation if the "Refresh" menu item exists,
	 * otherwise start it once the menu is created.
	 */
	private void startRefreshAnimation() {
		// Without the menu item, the request is remembered in startProgressWhenReady, and
		// onCreateOptionsMenu calls this again once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop refresh menu item animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the deferred request too, so a later menu creation does not start a spinner that
		// was already stopped.
		startProgressWhenReady = false;
	}

	/**
	 * Update the on-screen controls.
	 */
	private void updateControls() {
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Enable or disable seek bar and set related fields
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when there is no cached view, no status text, or the
				// status is no_track. This keeps an error message or broadcast text set earlier.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					final String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				int currentTime = audioService.getPosition();
				String currentTimeString;
				// A position or duration of -1 is treated as unknown and shown as 0:00.
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					currentTimeString = TimeFormatter.format(currentTime);
					setCurrentTime(currentTimeString);
				} else {
					seekBar.setProgress(0);
					currentTimeString = "0:00";
					setCurrentTime(currentTimeString);
				}
				int totalTime = audioService.getDuration();
				String totalTimeString;
				if (totalTime != -1) {
					totalTimeString = TimeFormatter.format(totalTime);
					setTotalTime(totalTimeString);
				} else {
					totalTimeString = "0:00";
					setTotalTime(totalTimeString);
				}
				// Starts the once-a-second progress refresh while the service reports playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Attach a listener to the seek bar's thumb
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service plays this playlist. The
					// time label follows the thumb in any case.
					if (fromUser && audioService != null) {
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates the seek bar and elapsed time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while the service is playing. It stops when
			// playback stops, when the service is gone, or when onStop has cleared seekBar.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					int duration = position;
					seekBar.setProgress(duration);
					String currentTimeString = TimeFormatter.format(duration);
					setCurrentTime(currentTimeString);
				} else {
					// Here the position is -1. ProgressBar clamps negative progress to 0, and the
					// label shows 0:00.
					seekBar.setProgress(position);
					String currentTimeString = "0:00";
					setCurrentTime(currentTimeString);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void requestPlaylistLoad(final long maxAgeMillis) {
		// Ask Audio39272_PlaylistManager to load the saved playlist
		Intent managerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.action.LOAD",
				null, this, Audio39272_PlaylistManager.class);
		// The manager loads "Audio39272_playlist.json", with the caller's maximum age passed as
		// MAX_AGE_MILLISECS.
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
				"Audio39272_playlist.json");
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(managerIntent);
	}

	private void expandPlaylist() {
		// Kick off Audio39272_PlaylistManager into expanding playlist
		Intent managerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio39272_PlaylistManager.class);
		// Builds a playlist carrying only the path, modes and owner name, and publishes it in the
		// manager's static slot before the intent is sent.
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = "Audio39272/playlist_341749_214224_39272";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio39272_PlaylistManager.setCurrentPlaylist(expander.build());
		// The track arrays are passed as resource ids. SAVE_AFTER_EXPANDING asks the manager to
		// save the result to the same file it loads from.
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39272_track_files);
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39272_track_titles);
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39272_track_descriptions);
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39272_track_types);
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
				"Audio39272_playlist.json");
		managerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(managerIntent);
		// The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
	}

	private void requestPlaylistSave() {
		Intent saveIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.action.SAVE",
				null, this, Audio39272_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
				"Audio39272_playlist.json");
		// The playlist travels through the manager's static slot, which must be set before the
		// SAVE intent starts the service.
		Audio39272_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private SharedPreferences getAppPreferences() {
		// Uses a fixed file name not derived from this class. It holds the keys REPEAT_MODE and
		// PLAYLIST_MODE.
		return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and preferences, in that
	 * order. commit writes synchronously. A null or empty message, as sent by the options menu,
	 * skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor prefsEditor = appPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			// Defaults to OFF when nothing is stored, so the mode is non-null whenever preferences
			// are available. valueOf throws if the stored text is not a RepeatMode name.
			String repeatModeName = appPreferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Switching to SHUFFLE reshuffles the local playlist each time the mode is applied.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled again only when there is no local playlist or
				// hasSameOrder(playlist) reports false.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor prefsEditor = appPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			// The shuffle choice is stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL. The
			// fallback chain below runs only when no preferences object is returned.
			String shuffleModeName = appPreferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void playTrack(int position) {
		// The current index is set before the adapter lookup, so it moves even when the adapter
		// has no item there and the method returns.
		if (playlist != null) {
			// Start from this index
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = playlistAdapter != null
				? (AudioItem) playlistAdapter.getItem(position) : null;
		if (item == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, Audio39272.this, audioService.getClass());
			serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Dropping the cached title view makes updateControls re-find it and replace the title
			// with the new now-playing text.
			trackTitleView = null;
			// If not yet bound, the same PLAY intent is used to bind, and onServiceConnected
			// refreshes the controls. Otherwise they are refreshed now.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button is shown only when playing and the service's playlist is this one.
		// Exactly one of play and pause stays visible.
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and ONE_TRACK are tinted with the
			// accent color. OFF and unknown modes use the plain drawable in the inactive color.
			switch (mode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever drawable is already set and only retints it with the
				// accent color.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// A single Toast is reused, so repeated mode changes replace the visible text instead
			// of queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTotalTime(String totalTimeString) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	private void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	private void setTrackTitle(String statusText) {
		// statusText is stored even when the view is missing, so saved state and updateControls'
		// no_track check still see the latest title.
		this.statusText = statusText;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick alternates the elapsed-time label between visible and invisible; nothing
			// happens until the label has been looked up.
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

	private void startTitleBlink() {
		// Stops the blinker and leaves the time label visible, so a label left invisible by the
		// last tick does not stay hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Called in the shown code with the new playlist already stored in the playlist
				// field. A mismatch with an unrelated service playlist returns early without
				// handing anything to the service.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int servicePosition = servicePlaylist.getCurrentIndex();
					// Keeps the service's track selected. Its index is reused only if it still
					// points at the service's current item. Otherwise the item is searched by
					// identity, then by URI. Example: item X at 3 that moved to 4 is found at 4.
					if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition),
							audioService.getCurrentItem())) {
						AudioItem serviceSelectedItem = audioService.getCurrentItem();
						if (serviceSelectedItem != null) {
							servicePosition = newPlaylist.indexOf(serviceSelectedItem);
							if (servicePosition == -1) {
								servicePosition = newPlaylist.indexOfUri(serviceSelectedItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePosition)) {
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}
				// The new playlist inherits the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		// The adapter is created once and afterwards only given the new playlist, which keeps the
		// RecyclerView's scroll and view recycling.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio39272.this,
					this, Audio39272.this, playlist,
					R.layout.audio_list_row_audio39272);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0
			// if nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrackIndex >= 0) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			boolean isAudio39272_playlist = playlist.isSamePlaylist(servicePlaylist);
			// Auto-play runs only when the service is stopped, or paused on another playlist. The
			// request index is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isAudio39272_playlist)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else {
			if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isAudio39272_playlist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isAudio39272_playlist)) {
					playTrack(0);
				}
			} else {
				return;
			}
		}
		autoPlayPending = false;
	}

	private void savePlaybackState() {
		if (layoutManager == null) return;
		// Uses the first fully visible row. NO_POSITION (-1), as with an empty list, is stored as
		// 0.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION) {
			firstVisibleItem = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					// Also stores the playback state name and current index under "playerState"
					// and "currentTrack".
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh entry exists only for expandable playlists. A spinner requested earlier
		// starts now that the item is available.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle and repeat modes each time the
		// menu opens.
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int itemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				final MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Shuffle choices report not handled, so the superclass also receives them after the
			// mode is applied.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				// Repeat choices apply and count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
				// Saves the scroll position before expanding, so refreshPlaylistView can restore
				// it when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio39272_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39272");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				Intent shareIntent;
				String shareText = "";
				// Share prefers the service's now-playing text plus a remote item's URI, even when
				// the service plays another playlist. Without a track it uses the local current
				// item, and then falls back to the ListNames name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ListNames
							.getName(this, currentTrackIndex));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this playlist, which also covers
			// a null service.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant for valueOf to
				// succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the position.
					// Playing runs a full updateControls, which also restarts the progress
					// refresh.
					case Preparing:
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}
						updatePlayButtons(true);
						startTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayButtons(true);
						startTitleBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// Stopped zeroes the position and clears the title unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the list, so rows can show the new playing state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while a seek bar is cached, which is after
				// updateControls and before onStop.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text received while the service is
				// stopped becomes blank, unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds the old one, and decides whether the service receives the
				// loaded one.
				boolean isAudio39272_playlist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist arrives through the manager's static slot. It takes the
				// stored modes, is synced with the service, shown, and saved again.
				Playlist loadedPlaylist = Audio39272_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh views
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					requestPlaylistSave();
					if (isAudio39272_playlist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When nothing could be loaded, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// An expanded playlist is handled like a loaded one, except that it is not saved
				// and the controls are not refreshed. The spinner stops whether or not a playlist
				// arrived.
				boolean isAudio39272_playlist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio39272_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh views
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isAudio39272_playlist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Ignored
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39272.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String errorStatus = intent
						.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// The STATUS extra must be the name of a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_SAVING:
							// Ignored
							break;
						case ERROR_LOADING:
							// Ignored
							break;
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Registered in onStart for the ringtone service's result and error actions; neither
			// action has any effect here.
			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ignored
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
				// Ignored
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored
		}
	}

	final class CacheSyncTask extends AsyncTask {
		Audio39272 activity;

		/**
		 * <p>Applications should preferably override {@link #onCancelled(Object)}.
		 * This method is invoked by the default implementation of
		 * {@link #onCancelled(Object)}.</p>
		 * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
		 * {@link #doInBackground(Object[])} has finished.</p>
		 *
		 * @see #onCancelled(Object)
		 * @see #cancel(boolean)
		 * @see #isCancelled()
		 */
		@Override
		protected final void onCancelled() {
			// Ignored
		}

		/**
		 * <p>Runs on the UI thread after {@link #doInBackground}. The
		 * specified result is the value returned by {@link #doInBackground}.</p>
		 * <p>This method won't be invoked if the task was cancelled.</p>
		 *
		 * @param o The result of the operation computed by {@link #doInBackground}.
		 * @see #doInBackground
		 * @see #onCancelled(Object)
		 */
		@Override
		@SuppressWarnings("unchecked")
		protected final void onPostExecute(Object o) {
			// doInBackground always returns a non-null Boolean, so the unboxing here cannot meet
			// null. The list is redrawn only when an entry changed and the task was not cancelled.
			Boolean result = (Boolean) o;
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Brings the cache state of every playlist item in line with the files on
		 * disk and the service's playback state.
		 *
		 * @param objects The parameters of the task.
		 * @return Whether any cache entry was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			// Reconciles the cache state of each playlist URL with the files on disk, and with the
			// service's current track when a service exists. The loop checks for cancellation on
			// every item.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// A file counts as present only when isCacheEnabled is true, the file name is
				// non-empty, and the file exists under the cache service's path.
				boolean autoRemove = CacheSettings.isCacheEnabled();
				boolean stopAllDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isAudio39272_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem;
					if (isAudio39272_playlist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, an empty item is the comparison
						// target. The later status marking also requires isAudio39272_playlist, so
						// it never applies then.
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) { break; }
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlaying =
									item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A cached flag with no file is cleared. A DOWNLOADED entry
								// without the flag is re-flagged if its file exists, or reset to
								// NONE otherwise.
								if (cacheItem.cached) {
									boolean hasFile = autoRemove &&
											(activity.cacheService != null &&
													cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.
															getFilePath(cacheItem.fileName)).exists());
									if (!hasFile) {
										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean hasFile = autoRemove &&
												(activity.cacheService != null &&
														cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(activity.cacheService.
																getFilePath(cacheItem.fileName)).exists());
										if (hasFile) {
											activity.cacheService.setFlag(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, QUEUED downloadable non-live items
								// are requested again. Stale PLAYING or STREAMING entries become
								// STOPPED unless they belong to the service's current track.
								if (stopAllDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									if (!isAudio39272_playlist || !isPlaying) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track of this playlist is marked STREAMING, PLAYING or
							// PAUSED to match the service. In any other service state it is
							// skipped without marking a change.
							if (isAudio39272_playlist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) { break; }
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Without a service only the file flags are reconciled. continue
								// skips setting changed for entries already in order.
								if (cacheItem.cached) {
									boolean hasFile = autoRemove &&
											(activity.cacheService != null &&
													cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													new File(activity.cacheService.
															getFilePath(cacheItem.fileName)).exists());
									if (!hasFile) {
										activity.cacheService.setFlag(url, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean hasFile = autoRemove &&
												(activity.cacheService != null &&
														cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(activity.cacheService.
																getFilePath(cacheItem.fileName)).exists());
										if (hasFile) {
											activity.cacheService.setFlag(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boxed result is what onPostExecute reads.
			return new Boolean(changed);
		}
	}

	/**
	 * A static nested class holding an explicit owner, so the lookup task's callback reaches the
	 * activity through this object.
	 */
	static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {
		final Audio39272 owner;
		final AudioItem item;

		TrackInfoDownloadListener(Audio39272 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(ShoutcastInfo result) {
			// showTrackInfo posts the dialog work to the owner's handler.
			this.owner.showTrackInfo(this.item, result);
		}

		@Override
		public final void onError(String url, int code) {
			// Only error codes -3 and -1 store the URL as lastTrackInfoHtml; other codes are
			// ignored.
			if (code == -3 ||
				code == -1) {
				// Once stored, hasNewTrackInfo returns false for this URL, so later info requests
				// for the same stream skip the network lookup.
				this.owner.lastTrackInfoHtml = url;
			}
		}
	}

	static final class TrackInfoMetadataListener implements MetadataListener {
		final Audio39272 owner;
		final AudioItem item;

		TrackInfoMetadataListener(Audio39272 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// 3 and 2 are DIALOG_GETTING_TRACK_INFO and DIALOG_TRACK_INFO. The progress dialog is
			// removed before the info dialog is shown.
			this.owner.removeDialog(3);
			this.owner.trackInfoTask = null;

			this.owner.trackInfoTitle = this.item.title;

			// Null metadata blanks artist, album and year, so onPrepareDialog hides those rows.
			if (metadata != null) {
				this.owner.trackInfoArtist = metadata.artist;
				this.owner.trackInfoAlbum = metadata.album;
				this.owner.trackInfoYear = metadata.year;
			}
			else {
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}

			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;
			this.owner.showingTrackInfo = true;
			this.owner.pendingItem = null;
			this.owner.showDialog(2);

			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio39272 owner;
		final AudioItem item;

		TrackInfoErrorRunnable(Audio39272 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// Posted when an asset cannot be opened. It shows the info dialog with only the item's
			// title and description and records a distinct analytics label.
			this.owner.removeDialog(3);
			this.owner.trackInfoTask = null;
			this.owner.pendingItem = null;

			this.owner.trackInfoTitle = this.item.title;
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(2);

			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	static final class UnableToGetTrackInfoRunnable implements Runnable {
		final Audio39272 owner;

		UnableToGetTrackInfoRunnable(Audio39272 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Removes the progress dialog (id 3) and shows a toast instead of the info dialog.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
