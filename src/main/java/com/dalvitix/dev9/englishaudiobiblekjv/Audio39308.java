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
 * Acts as its own listener for the control buttons (onClick), for row taps (onItemClick) and for
 * per-row context menus (onCreateItemContextMenu). refreshAdapter passes it to the PlaylistAdapter
 * as both row listeners.
 */
public class Audio39308 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares one helper. isHelperEnabled asks it with the
	 * key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * Background cache check. onStop cancels it and drops the reference, so it does not keep
	 * running after the screen is hidden.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Content view of the track info dialog (id 2), inflated once in onCreateDialog.
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, saved as "TrackInfoScrollY" and replayed by a
	 * posted scrollTo in onPrepareDialog. It is reset to 0 whenever new info is loaded.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog sections. An empty or null value hides that section's heading,
	 * divider and text in onPrepareDialog. All six travel through the saved Bundle, so the dialog
	 * can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched, set by the context menu and read by onPrepareDialog(3).
	 * It is saved as "GettingTrackInfo", and a non-null value on restore counts as showing info in
	 * onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup. It is cancelled when its progress dialog is cancelled and in
	 * onDestroy, and cleared once a result is shown.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL whose stream status lookup last reported an error. isNewHtml returns false for it, so
	 * that URL gets an empty result instead of another query. It is declared volatile and saved as
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be visible. OK and cancel clear it, and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when the
	 * refresh item was removed, which is why startRefreshAnim may only record a request.
	 */
	private MenuItem refreshMenuItem;
	private MetadataLoader infoLoader;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1 and is passed to ListNames.getName to build fallback share text when an item
	 * yields none.
	 */
	int lastContextPosition = -1;
	/**
	 * Bound player service, set in onServiceConnected and cleared in onDestroy. Methods check it
	 * for null because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;

	@Override
	protected final String getActivityType()
	{
		return ("Audio");
	}
	@Override
	protected final boolean isHelperEnabled()
	{
		return (helper.isEnabled(this, "none"));
	}
	@Override
	public final String[] getActivityClasses()
	{
		return (getResources().getStringArray(
			R.array.activity_000_classes));
	}
	@Override
	protected final String getActivityTitle()
	{
		return (getString(R.string.Audio39308_activity_title));
	}
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	/**
	 * Inflates the player controls, wires click listeners, restores saved state, then chooses how
	 * the playlist is obtained. When the manager is idle, an expandable list is requested through
	 * loadPlaylist and a plain one is built at once from resource arrays. When the manager is
	 * busy, only the flags are refreshed and the list arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Becomes true when the info dialog was showing or a lookup was pending, which changes the
		// age limit passed to loadPlaylist below.
		boolean showInfo = false;

		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers all three receivers with it and onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39308_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID tells the stub not to give the inflated root a new id, so the root keeps the
			// id declared in the music_controls layout.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		// Kept in fields so updatePlayButtons can toggle their visibility later. Each control is
		// optional, and a layout lacking one simply skips it.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null)
			previousButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Track list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never change the list's own size, so RecyclerView can skip a full relayout
		// on adapter updates.
		recyclerView.setHasFixedSize(true);

		// Layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The keys read here must match those written in onSaveInstanceState. A missing key yields
		// null, false or the given default.
		if (savedInstanceState != null)
		{
			showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending lookup means the progress dialog was up, so it is treated like a shown
			// info dialog.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the shown title through setTrackTitle, so statusText and the view agree.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the requested track; after recreation the extra is ignored so
		// the same track is not started again. UNDEFINED (-1) means none. The index is consumed by
		// onServiceConnected or refreshAdapter, whichever runs first with both service and list
		// present.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", UNDEFINED);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// When the manager is idle, this screen starts the work itself. Otherwise a load or
		// expansion is already in flight, and its broadcast will deliver the playlist.
		if (!Audio39308_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Find out if the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio39308_track_types,
				R.array.Audio39308_track_files);

			if (playlistExpandable)
			{
				// Show the refresh icon in the action bar.
				needRefresh = true;
				// Load the saved playlist; reload it if it is older than a day.
				long minAge = (showingTrackInfo || showInfo) ? 0L :
					86400000L;
				loadPlaylist(minAge);
			}
			else
			{
				// Use the static playlist.
				Playlist.PlaylistBuilder builder = new Playlist
					.PlaylistBuilder(this);
				// Same path string that expandPlaylist gives its builder.
				builder.path = "Audio39308/playlist_341749_214224_39308";
				Playlist.PlaylistBuilder resourceBuilder = builder
					.addTracks(this,
						R.array.Audio39308_track_files,
						R.array.Audio39308_track_titles,
						R.array.Audio39308_track_descriptions,
						R.array.Audio39308_track_types);
				// Shuffle and repeat come from the saved preferences, so the list starts in the
				// user's last chosen modes.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Attaches or updates the adapter, and may run an auto-play request if the service
				// is already bound.
				refreshAdapter();
			}
		}
		else
		{
			// On recreation the flags came from the Bundle, so they are only computed on a fresh
			// start.
			if (savedInstanceState == null)
			{
				// Find out if the playlist can be expanded.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39308_track_types,
					R.array.Audio39308_track_files);
				// Show the refresh icon in the action bar.
				needRefresh = playlistExpandable;
			}

			// If the playlist is being expanded, then start
			// progress spinner.
			if (Audio39308_PlaylistManager.isExpanding(this))
			{
				// The menu may not exist yet in onCreate. In that case startRefreshAnim sets
				// progressWhenReady, and onCreateOptionsMenu starts the spinner later.
				startRefreshAnim();
			}
		}

		// Play music when user hits volume control button.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fills contentAdLayout with a banner; refreshAds repeats the same call.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// UNDEFINED makes applyTheme take its primary color from the toolbar theme.
		applyTheme(UNDEFINED);
	}

	/**
	 * Sets primaryColor and accentColor and tints the controls. UNDEFINED pulls the primary color
	 * from the toolbar theme, leaving it unchanged when no toolbar theme is set; any other value
	 * is used as is. The accent starts equal to the primary color and is replaced by
	 * ThemeUtils.getSecondaryColor when a toolbar theme exists.
	 */
	private void applyTheme(int color)
	{
		if (color == UNDEFINED)
		{
			// Use tint color from toolbar theme.
			int toolbarTheme;
			toolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = color;
		}
		accentColor = primaryColor;

		// Adjust accent color to be visible on toolbar background.
		int toolbarTheme;
		toolbarTheme = ThemeUtils.getThemeResId(this,
			R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, toolbarTheme),
				primaryColor);
		}

		ImageView playIcon;
		playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			// SRC_IN keeps each icon's shape (its alpha) and replaces its color with the tint.
			playIcon.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon;
		pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView titleText;
		titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(primaryColor);
		}

		TextView elapsedText;
		elapsedText = (TextView) findViewById(R.id.time_current);
		if (elapsedText != null)
		{
			elapsedText.setTextColor(primaryColor);
		}

		ImageView prevIcon;
		prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon;
		nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon;
		shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			// Shuffle and repeat start in the accent color, the same tint updateShuffleIcon and
			// updateRepeatIcon use for their off states.
			shuffleIcon.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon;
		repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView totalText;
		totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null)
		{
			totalText.setTextColor(primaryColor);
		}
	}
	/**
	 * Receives colors for the control bar and the primary tint. An UNDEFINED bar leaves the
	 * background as it is. An UNDEFINED primary makes applyTheme fall back to the toolbar theme.
	 */
	@Override
	protected final void applyColors(int bar, int primary)
	{
		if (bar != UNDEFINED)
		{
			barColor = bar;

			LinearLayout layout;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(barColor);
			}
		}
		applyTheme(primary);
	}

	/**
	 * Lower-cases the activity type and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return (
			("Audio".toLowerCase()) + "_event");
	}

	/**
	 * serviceBinding stops onStart from calling bindService again while an earlier bind has not
	 * yet connected. serviceBound is true from onServiceConnected until onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Cache service set by cacheConnection. Actions that need it send intents to AudioCacheService
	 * instead when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared marker for "not set", used for unknown colors, track indices, positions, pending
	 * permission groups and context menu item ids.
	 */
	private static final int UNDEFINED = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	private boolean playlistExpandable;
	/**
	 * Fallback tints used until applyTheme finds theme colors.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int barColor;
	/**
	 * Feature switches for the row context menu. With these initial values, share is the only one
	 * of the four optional entries that gets added.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Context action and track index waiting on a permission or the system settings screen. The
	 * group doubles as the permission request code (1 ringtone, 2 notification, 3 alarm), and both
	 * return to UNDEFINED when the flow ends or is declined.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Set when a spinner was requested before the refresh menu item existed. It is saved in the
	 * Bundle, so the request survives recreation.
	 */
	private boolean progressWhenReady;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted track info results
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set true when state is retained for a configuration change, and cleared in onPause.
	 */
	private boolean retainingConfig;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is cleared once
	 * acted on.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Request to start track 0 once both service and list are ready.
	 */
	private boolean playFirstPending;
	/**
	 * Current list, shared with the adapter and handed to the service. Load and expand broadcasts
	 * replace it with the manager's list.
	 */
	private Playlist playlist;
	/**
	 * Reconciles the newly bound service with this screen. It refreshes the controls, then either
	 * gives an empty service this playlist, adopts the service's list when it is the same playlist
	 * (keeping its current track and state), or leaves a service playing another list alone.
	 * Pending auto-play requests run afterwards, and the mode icons are redrawn from the saved
	 * preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service is read out of a reference held by the binder, so the result is checked
			// for null before use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refresh the player controls.
			updateControls();

			if (audioService != null)
			{
				// A pause that happened while the screen was away is shown by blinking the elapsed
				// time.
				if (isPlayingPlaylist())
				{
					if (audioService
						.getState() == AudioService.PlaybackState
							.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null
					|| serviceList.size() == 0)
				{
					// Service has an empty playlist.
					// Set service playlist to activity playlist.
					audioService.setPlaylist(playlist);
					// The hand-over also resets the retry count and turns off auto-resume.
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// Service has non-empty playlist.
					// If it is the same as the activity list,
					// use the one from the service.
					if (playlist.isSamePlaylist(
						serviceList))
					{
						// Adopting the service's object means activity, adapter and service all
						// see the same current index.
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(
								serviceList);
						}
					}
				}

				// An explicit track from the intent wins over playFirstPending. Both are cleared,
				// so refreshAdapter will not play again.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * changeFile switches to "audio_cache.dat" before mergeAndDelete is given
	 * "Audio39308_cache.dat", so that call runs with the shared file already current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.changeFile("audio_cache.dat");
			final String oldFilename = "Audio39308_cache.dat";
			audioCacheService.mergeAndDelete(oldFilename);
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// A disconnect also drops infoLoader.
			cacheBound = false;
			infoLoader = null;
		}
	};

	/**
	 * Toggles the elapsed-time label on each tick to show that playback is paused. It is started
	 * on Paused states and stopped by showTimeView and onDestroy. blinkVisible starts false, so
	 * the first tick hides the label and the second shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// setCurrentTime looks the label up lazily, so it can still be null here.
			if (currentTimeView == null)
			{
				// skip it since UI was detached.
				return;
			}

			if (blinkVisible)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});
	/**
	 * Refreshes the seek bar and elapsed time from the service, then posts itself again after 1000
	 * ms while the service is playing. The loop therefore ends by itself on pause or stop, and
	 * also once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService
						.getPosition();
					// -1 means the service has no position yet, so the label shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(
							TimeFormatter.format(
								currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Update again after one second.
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Binds to AudioService with the START action; BIND_AUTO_CREATE creates the service if needed.
	 * It registers the three local receivers, each only when not already registered, so repeated
	 * onStart calls never register twice. Every registration is undone in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read from the podcast preferences on each start. The bind intent below always sends
		// player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Start and bind to AudioService
			Intent startIntent = new Intent(
				"com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra(
				"com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE",
				0);
			// The result arrives later in playerConnection.onServiceConnected; until then
			// audioService stays as it was.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Handle broadcasts from AudioService
			IntentFilter intentFilter = new IntentFilter(
				"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager
					.registerReceiver(
						audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Handle broadcasts from SetRingtoneService.
			IntentFilter intentFilter = new IntentFilter(
				"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager
					.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Handle broadcasts from Audio39308_PlaylistManager.
			IntentFilter intentFilter = new IntentFilter(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager
					.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Refreshes controls at once. When the service is unknown or plays another list, this
		// shows the disabled, no-track state.
		updateControls();
	}
	/**
	 * Returning to a stopped screen re-syncs an expandable list. An EXPANDED status triggers a
	 * fresh expansion, and a SAVED status reloads the saved file when it is older than a day.
	 * Other statuses leave the list as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio39308_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist again.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist if it is older than a day.
				loadPlaylist(86400000L);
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
	/**
	 * Stores the list scroll position and playback state on every pause, so refreshAdapter can
	 * scroll back after recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Reloads the content ad.
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then stops
	 * background work, unbinds from the player and unregisters the receivers registered in
	 * onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable
			&& !Audio39308_PlaylistManager.isSavingOrExpanding(this))
		{
			// Save the playlist for next startup.
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager
				.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes updateControls and setTrackTitle look them up again and
		// stops the progress loop at its next tick. A null titleView also lets updateControls
		// overwrite the title on the next bind.
		titleView = null;
		seekBar = null;
		stopRefreshAnim();
	}

	/**
	 * Cancels any info lookup and stops the blinker before the base class tears down the activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Marks that state is being kept for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is read live, and only
	 * while the info dialog is showing; otherwise no offset is written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; both branches leave
	 * the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the track the
	 * service is currently on selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				// The index repair runs only when the service's list does not match this screen's
				// current list. A service on an unrelated playlist is left untouched and keeps its
				// own list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Starts from the service's index. The track is looked up again when the
					// service has no index, or when its playing item is not the one at that index.
					int playbackIndex = servicePlaylist
						.getCurrentIndex();
					if (playbackIndex == -1
							|| !AudioItem.areSame(
								servicePlaylist
									.getItem(
										playbackIndex),
								audioService
									.getCurrentItem()))
					{
						AudioItem playingItem = audioService
							.getCurrentItem();
						if (playingItem != null)
						{
							// Looks for the playing track in the new list, by item first and by
							// URI second. Example: with no service index (-1), if indexOf and
							// indexOfUri both return -1, isValidIndex(-1) fails and the new list
							// keeps its own current index.
							playbackIndex = newPlaylist
								.indexOf(
									playingItem);
							if (playbackIndex == -1)
							{
								// Try to find the item by the URI.
								playbackIndex = newPlaylist.indexOfUri(
									playingItem.uri);
							}
						}
						else
						{
							playbackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playbackIndex))
					{
						newPlaylist
							.setCurrentIndex(
								playbackIndex);
					}
				}
				// Copies the service's playback state whenever the service had a list, even when
				// no index repair was needed.
				newPlaylist.playbackState = audioService
					.getState();
			}
			// A service with no list gets the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Applies results from Audio39308_PlaylistManager. A loaded or expanded list replaces the
	 * current one, a failed load falls back to expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(intentAction))
			{
				// Keep the service on this playlist if it has none
				// or already uses it.
				boolean findPlaying = true;
				// Evaluated before playlist is replaced below, so it compares the service's list
				// with the old screen list. No service, or a service playing another playlist,
				// gives false. A true value also proves audioService is non-null for the
				// setPlaylist call further down.
				if (audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist()
							.isSamePlaylist(playlist)))
				{
					findPlaying = false;
				}

				// The persisted modes are reapplied, so the loaded file does not replace the
				// user's current shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio39308_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs first so the service's track position is carried onto the new list,
					// then rebuilds the rows.
					syncServicePlaylist(playlist);

					refreshAdapter();

					Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
					updateShuffleIcon(currentShuffleMode);

					Playlist.RepeatMode currentRepeatMode = getRepeatMode();
					updateRepeatIcon(currentRepeatMode);

					// Save the loaded playlist.
					savePlaylist();

					// When the service had no list or had the same playlist, it is handed the
					// loaded object again and its retry count is reset.
					if (findPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Fill in fields that might have changed while paused.
					updateControls();

					// Same pause indication as in onServiceConnected, since the list was swapped
					// while the screen may have been away.
					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService
								.getState() == AudioService.PlaybackState
									.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(intentAction))
			{
				// Failed to load the playlist.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(intentAction))
			{
				// Keep the service on this playlist if it has none
				// or already uses it.
				boolean findPlaying = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist()
							.isSamePlaylist(playlist)))
				{
					findPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio39308_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
					updateShuffleIcon(currentShuffleMode);

					Playlist.RepeatMode currentRepeatMode = getRepeatMode();
					updateRepeatIcon(currentRepeatMode);

					if (findPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager returned no list.
				stopRefreshAnim();
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(intentAction))
			{
				// Nothing to do.
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.broadcast.ERROR"
				.equals(intentAction))
			{
				// The status extra holds a PlaylistStatus name. valueOf throws
				// IllegalArgumentException for a name the enum does not contain.
				String statusText = intent
					.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(
						statusText);
					// Only an expansion error ends the refresh spinner; save and load errors
					// change nothing on screen.
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnim();
							break;
						default:
							break;
					}
				}
			}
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
	 * Turns player broadcasts into control updates, but only while the service plays this screen's
	 * playlist. Broadcasts about another list are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED"
				.equals(intentAction))
			{
				// The state arrives as an AudioService.PlaybackState name and is parsed with
				// valueOf, which throws for a null or unknown name.
				String text = intent.getStringExtra(
					"com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra(
					"com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState
					.valueOf(text))
				{
					// Playing re-reads duration, position and title, shows the pause button and
					// stops any blinking.
					case Playing:
						updateControls();
						updatePlayButtons(true);
						showTimeView();
						break;
					// Preparing shows the new title and resets the bar and elapsed time to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						showTimeView();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Paused keeps the position shown but blinks it.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						// seekBar may still be null here because onStop clears it, so it is looked
						// up again.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(
								R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayButtons(false);
						showTimeView();
						// A stale track title is blanked, but the no-track label is left in place.
						if (statusText != null
							&& !statusText.equals(
								getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every state change re-binds the rows so they can reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED"
				.equals(intentAction))
			{
				if (seekBar != null)
				{
					// The position is used directly as seek bar progress and formatted for the
					// label. A missing extra means 0.
					int currentPosition = intent.getIntExtra(
						"com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);

					seekBar.setProgress(currentPosition);
					setCurrentTime(
						TimeFormatter.format(
							currentPosition));
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(intentAction))
			{
				String text = intent.getStringExtra(
					"com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track label. While stopped, non-empty text is
				// replaced by an empty title whenever the current status is something other than
				// that label. With a null status or the label showing, the incoming text is used.
				boolean noText = (text == null
					|| text.length() == 0);
				if (noText)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService
						.getState() == AudioService.PlaybackState
							.Stopped)
					{
						// Playback has been stopped.
						// Do not overwrite a status other than "No track".
						if (statusText != null
							&& !statusText
								.equals(
									getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED"
				.equals(intentAction))
			{
				// Nothing to do.
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR"
				.equals(intentAction))
			{
				// Errors are shown in the title line; a broadcast without a message changes
				// nothing.
				String errorMessage = intent
					.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Background pass that brings the cache record of each playlist item in line with the files on
	 * disk, the cache settings and the player's actual state. It returns a Boolean telling
	 * onPostExecute whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute(), because doInBackground reads it straight away.
		 */
		Audio39308 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null)
			{
				// With keepFiles false, cached files no longer count. With keepQueued true, queued
				// downloads are restarted.
				boolean keepFiles = CacheSettings.isCacheEnabled();
				boolean keepQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// The player is on this playlist.
					boolean playerPlaying = activity.playlist
						.isSamePlaylist(activity.audioService
							.getPlaylist());
					// When the player is on another list, AudioItem.empty() is compared instead,
					// so isSameAs always gets a non-null argument.
					AudioItem playingItem = playerPlaying
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					int count = activity.playlist
						.size();
					// Checking isCancelled on each iteration lets the cancel in onStop end the
					// pass between items.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist
							.getItem(index);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						boolean sameUrl = item.isSameAs(
							playingItem);

						if (activity.audioCacheService
							.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService
								.getCacheItem(
									url);

							// A record marked cached loses the flag when caching is off or its
							// file is gone.
							if (cacheItem.cached)
							{
								if (!(keepFiles
									&& activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(url,
										false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem
								.CacheState.DOWNLOADED)
							{
								// A finished download is marked cached if its file is present and
								// caching is on; otherwise the record goes back to NONE. Either
								// way the row changes.
								if (keepFiles
									&& activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(url,
										true);
								}
								else
								{
									activity.audioCacheService.setStatus(
										url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// A download left QUEUED is restarted only while automatic download is
							// on, and only for downloadable, non-live items.
							if (keepQueued
								&& state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable()
									&& !item.type.isLiveStream())
								{
									// Restart the download.
									activity.audioCacheService
										.download(
											item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!playerPlaying || !sameUrl))
							{
								// A record still marked PLAYING or STREAMING for a track the
								// player is not on is moved to STOPPED.
								activity
									.audioCacheService
									.setStatus(
										url,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// For the player's current track, the record is set from the player:
						// STREAMING or PLAYING while it plays, PAUSED while paused. In any other
						// player state the item is skipped and changed is left alone.
						if (playerPlaying && sameUrl)
						{
							// Correct the cache state to match the player.
							if (activity.audioService
								.isPlaying())
							{
								if (activity.audioService
									.isStreaming())
								{
									activity.audioCacheService
										.setStatus(
											url,
											CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService
										.setStatus(
											url,
											CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService
									.isPaused())
								{
									continue;
								}
								activity.audioCacheService
									.setStatus(
										url,
										CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a player, only the cached flag and finished downloads are corrected;
					// playback states stay as recorded.
					int count = activity.playlist
						.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist
							.getItem(index);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						if (activity.audioCacheService
							.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService
								.getCacheItem(
									url);
							if (cacheItem.cached)
							{
								if (keepFiles
									&& activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setFlag(url,
									false);
							}
							else
							{
								if (cacheItem.state != CacheItem
									.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (keepFiles
									&& activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(url,
										true);
								}
								else
								{
									activity.audioCacheService.setStatus(
										url, CacheItem.CacheState.NONE);
								}
							}
							// Reached for each tracked item that no continue above skipped.
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return (new Boolean(changed));
		}
		/**
		 * Redraws the rows only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object arg)
		{
			final Boolean refreshList = (Boolean) arg;
			if (isCancelled())
			{
				// User is finished with the list.
			}
			else
			{
				if (refreshList)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity
							.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Asks Audio39308_PlaylistManager to rebuild the list from the four resource arrays and to
	 * save it to "Audio39308_playlist.json" afterwards. The builder here gets no tracks, only the
	 * path and modes. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
			Audio39308_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist
			.PlaylistBuilder(this);
		builder.path = "Audio39308/playlist_341749_214224_39308";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist expandingPlaylist = builder.build();

		// Set before startService, so it is in place before the EXPAND intent is handled.
		Audio39308_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio39308_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio39308_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio39308_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio39308_track_types);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39308_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		// The spinner is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or by
		// onStop.
		startRefreshAnim();
	}
	/**
	 * Creates the adapter on first use, with this activity as both row listeners, or swaps the
	 * list into the existing adapter. It then scrolls back to the saved position and runs any
	 * pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio39308));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Reads "listIndex" from this activity's private preferences, as written by
		// saveListPosition; 0 when none was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			final String indexKey = "listIndex";
			final int defaultValue = 0;
			int index = preferences.getInt(indexKey, defaultValue);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play needs both a list and a service; otherwise the request stays pending for
		// onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean playlistIsPlaying = playlist.isSamePlaylist(
					audioService.getPlaylist());

				// Play the requested track if the service is stopped,
				// or paused on a different playlist.
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistIsPlaying))
				{
					// A track plays only when the service is stopped, or paused on a different
					// playlist, so a paused session on this list is not restarted. Example: a
					// service paused on this same list fails both tests, so nothing plays and
					// autoPlayIndex is still cleared.
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = UNDEFINED;
			}
			else if (playFirstPending)
			{
				boolean playlistIsPlaying = playlist.isSamePlaylist(
					audioService.getPlaylist());

				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlistIsPlaying))
				{
					// Play the first track.
					playTrack(0);
				}
			}
			else
			{
				// The user has not selected a track to play.
				// Do not auto-play.
				return;
			}

			// Done playing first song.
			playFirstPending = false;
		}
	}
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio39308_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39308");
	}
	/**
	 * Moves the list's current index first. Then, if the adapter returns an item for that position
	 * and a service is bound, it hands the list to the service and sends a PLAY intent with
	 * TRACK_INDEX. Without a service only the index changes.
	 */
	private void playTrack(final int position)
	{
		if (playlist != null)
		{
			playlist
				.setCurrentIndex(position);
		}

		// The item is fetched through the adapter; a null item means nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
			.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				startIntent.putExtra(
					"com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
				startService(startIntent);
				// Clearing titleView lets updateControls replace the title with the new track's
				// text.
				titleView = null;

				// If the bind was lost, binding again with the start intent reconnects
				// playerConnection, which refreshes the controls.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * Modes are stored in a preferences file named by this fixed tag rather than in
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		final String tag = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		return (preferences);
	}

	/**
	 * Applies the mode to the service and the list and redraws the icon. It persists the mode
	 * under "REPEAT_MODE" with a synchronous commit, and shows feedback only when a message is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				final String key = "REPEAT_MODE";
				editor.putString(key, mode.name());
				editor.commit();
			}
		}
		if (feedbackMessage != null
			&& feedbackMessage.length() > 0)
		{
			showToast(
				feedbackMessage);
		}
	}

	/**
	 * Shuffles the activity list right away. The service's list gets its own shuffle only if its
	 * order differs from the activity list, so a list already in that order is not shuffled a
	 * second time. Switching to SEQUENTIAL only changes the mode field, and the name is persisted
	 * under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentList = true;
				if (playlist != null)
				{
					differentList = !serviceList
						.hasSameOrder(playlist);
				}

				if (differentList)
				{
					// The activity list was already shuffled above.
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				final String key = "PLAYLIST_MODE";
				editor.putString(key, mode.name());
				editor.commit();
			}
		}

		if (feedbackMessage != null
			&& feedbackMessage.length() > 0)
		{
			showToast(
				feedbackMessage);
		}
	}

	/**
	 * Preferences win. The stored name, defaulting to "OFF", is parsed with valueOf, which throws
	 * if the stored text names no RepeatMode. The fallback chain (list, then service, then OFF)
	 * runs only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			final String key = "REPEAT_MODE";
			final String defaultMode = Playlist.RepeatMode.OFF.name();
			String name = preferences.getString(key, defaultMode);
			mode = Playlist.RepeatMode
				.valueOf(name);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return (mode);
	}

	/**
	 * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			final String key = "PLAYLIST_MODE";
			final String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String name = preferences.getString(key, defaultMode);
			mode = Playlist.ShuffleMode
				.valueOf(name);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	/**
	 * Saves the first fully visible row, or 0 when the layout manager reports -1 because none is
	 * fully visible. It also stores the list's playback state name and current index, all in this
	 * activity's private preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition(
				);
			final int defaultValue = 0;
			if (index == -1)
			{
				index = defaultValue;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					final String indexKey = "listIndex";
					editor.putInt(indexKey, index);
					if (playlist != null)
					{
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Inflates the options menu and pins share to the action bar when it is shown. It keeps the
	 * refresh item only for expandable lists, starting its spinner if one was requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnim();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.createOptionsMenu(inflater, menu));
	}
	/**
	 * Checks the submenu entries that match the saved modes before the menu opens. Any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
		if (shuffleIndicator != null)
		{
			SubMenu submenu = shuffleIndicator.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatIndicator = menu.findItem(R.id.repeat_mode);
		if (repeatIndicator != null)
		{
			SubMenu submenu = repeatIndicator.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
					}
						break;
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
					}
						break;
					default:
						break;
				}

				MenuItem item = submenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}
	/**
	 * Handles menu actions. Any item this switch does not mark handled is also passed to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This item always reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
			}
				break;
			case R.id.refresh:
			{
				// Saving the scroll position first lets refreshAdapter return to it when the
				// expanded list arrives.
				saveListPosition();

				// Re-expand the playlist.
				expandPlaylist();

				// Analytics
				getEventName();
				getString(R.string.Audio39308_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39308");
				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
			}
				break;
			// The shuffle entries leave handled false, so after the mode change the item also
			// reaches the base class.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			}
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			}
				break;
			// Repeat entries act only when a list exists; without one they fall through to the
			// base class.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
			}
				break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
			}
				break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
			}
				break;
			// Share text uses the service's now-playing text, plus the track URI for remote items.
			// If that is empty, it describes the list's current item, and as a last resort it uses
			// a name from ListNames.
			case R.id.share:
			{
				String itemText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String statusText = audioService.getNowPlayingText();
					if (statusText != null
						&& statusText.length() > 0
						&& !statusText
							.equals(
								getString(R.string.no_track)))
					{
						itemText = getString(R.string.listening_to,
							statusText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						// Only remote items add their URI to the shared text.
						if (currentItem.isRemote())
						{
							if (itemText.length() > 0)
							{
								itemText += " ";
							}
							itemText += currentItem.uri;
						}
					}
				}
				else if (playlist != null
					&& playlist.getCurrentIndex() != -1)
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					String description = describeItem(currentItem);
					itemText = description;
				}

				if (itemText.length() == 0)
				{
					final int stream = lastContextPosition;
					String streamName = ListNames.getName(this, stream);
					String statusText = getString(R.string.listening_to,
						streamName);
					itemText = statusText;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(intent);

				handled = true;
			}
				break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService
						.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
				// Stop counts as handled even without a bound service.
				handled = true;
				break;
			default:
				break;
		}

		if (handled)
		{
			// Do nothing.
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return (handled);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * True only when service and list both exist and the service reports the same playlist. It
	 * gates the controls, the receivers and prev/next routing.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService == null)
		{
			return (false);
		}
		else if (playlist == null)
		{
			return (false);
		}

		boolean same = playlist.isSamePlaylist(
			audioService.getPlaylist());
		return (same);
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the row position and its group id is
	 * the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share), which
	 * onContextItemSelected decodes. Invalid positions get an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
		final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				final int groupId = 6;
				final int baseId = position;
				final int order = 0;
				final int titleId = R.string.audio_context_menu_track_info;
				menu.add(groupId, baseId, order, titleId);
			}
			else
			{
				// A row with no item gets a generic header and no info entry, but keeps the
				// optional entries.
				final int titleId = R.string.audio_context_menu_title;
				menu.setHeaderTitle(titleId);
			}
			// Ringtone entries are also withheld on devices that isPhone reports as having no
			// telephony.
			if (ringtoneAllowed && isPhone())
			{
				final int groupId = 1;
				final int baseId = position;
				final int order = 0;
				final int titleId = R.string.audio_context_menu_ringtone;

				menu.add(groupId, baseId, order, titleId);
			}
			if (notificationAllowed)
			{
				final int groupId = 2;
				final int baseId = position;
				final int order = 0;
				final int titleId = R.string.audio_context_menu_notification_sound;

				menu.add(groupId, baseId, order, titleId);
			}
			if (alarmAllowed)
			{
				final int groupId = 3;
				final int baseId = position;
				final int order = 0;
				final int titleId = R.string.audio_context_menu_alarm_sound;

				menu.add(groupId, baseId, order, titleId);
			}
			if (shareAllowed)
			{
				final int groupId = 4;
				final int baseId = position;
				final int order = 0;
				final int titleId = R.string.audio_context_menu_share;

				menu.add(groupId, baseId, order, titleId);
			}
		}
	}
	/**
	 * Decodes the selection: the item id is the track index and the group id picks the action.
	 * Groups 1 to 3 start the settings and storage permission flow, 4 shares, 6 opens track info,
	 * and 11 to 19 cover cache downloads, playback and progress. Unknown groups go to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int selectedItemId = item.getItemId();
		// UNDEFINED ids do not come from these menus, so the base class handles them.
		if (selectedItemId == UNDEFINED)
		{
			return (
				super.onContextItemSelected(item));
		}
		int itemIndex = selectedItemId;
		Intent intent = null;

		switch (item.getGroupId())
		{
			case 1:
			{
				if (ringtoneAllowed)
				{
					// On API 23 and later the system write-settings grant comes first. Without it
					// the user is sent to the settings screen, and the flow resumes in
					// onActivityResult.
					if (canWriteSettings())
					{
						final int group = 1;
						requestRingtonePermission(group, itemIndex);
					}
					else
					{
						// Not allowed to set ringtone.
						final int group = 1;
						requestWriteSettings(group, itemIndex);
					}
				}
			}
				break;
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						final int group = 2;
						requestRingtonePermission(group, itemIndex);
					}
					else
					{
						// Not allowed to set notification sound.
						final int group = 2;
						requestWriteSettings(group, itemIndex);
					}
				}
			}
				break;
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						final int group = 3;
						requestRingtonePermission(group, itemIndex);
					}
					else
					{
						// Not allowed to set alarm sound.
						final int group = 3;
						requestWriteSettings(group, itemIndex);
					}
				}
			}
				break;
			case 4:
			{
				if (shareAllowed)
				{
					if (playlist == null)
					{
						String errorMessage = getString(R.string.error_no_playlist);
						Toast.makeText(this,
							errorMessage, Toast.LENGTH_LONG).show();
					}
					else
					{
						AudioItem currentItem = playlist
							.getItem(itemIndex);
						if (currentItem == null)
						{
							String errorMessage;
							errorMessage = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this,
								errorMessage, Toast.LENGTH_LONG)
								.show();
						}
						else
						{
							// The ListNames fallback applies only when describeItem returns empty
							// text.
							String itemText = describeItem(currentItem);
							if (itemText.length() == 0)
							{
								final int stream = lastContextPosition;
								String streamName = ListNames.getName(this, stream);
								String statusText = getString(R.string.listening_to,
									streamName);
								itemText = statusText;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						}
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
			}
				break;
			// Remembers the item and shows the progress dialog; onPrepareDialog(3) then starts the
			// lookup for pendingItem.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist
						.getItem(itemIndex);
					if (currentItem != null)
					{
						currentItem.type.isLiveStream();
						pendingItem = currentItem;

						final int dialogId = 3;
						showDialog(dialogId);
					}
				}
			}
				break;
			// Download and then play.
			case 11:
			{
				// Download then play. It builds a PLAY PendingIntent for AudioService and passes
				// it with the download request as its autoplay intent. The intent carries the
				// track index, player type 0, list id, manager prefix, title, and a second
				// PendingIntent that reloads "Audio39308_playlist.json".
				if (playlist != null)
				{
					AudioItem currentItem = playlist
						.getItem(itemIndex);
					if (currentItem != null
						&& currentItem.isDownloadable()
						&& !currentItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator.next,
						// because PendingIntents with equal intents and equal request codes are
						// treated as the same one.
						final int playingRequestCode = IdGenerator.next();
						Playlist list = playlist;
						final String title = currentItem.title;
						final int playerTypeOrdinal = 0;
						Intent playIntent = new Intent(
							"com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null,
							Audio39308.this,
							AudioService.class);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
							itemIndex);
						playIntent.putExtra(
							"com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE",
							playerTypeOrdinal);
						if (list != null)
						{
							playIntent.putExtra(
								"com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
								list.id);
						}
						playIntent.putExtra(
							"com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
							Audio39308_PlaylistManager
								.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE",
								title);
						}

						String filename = "Audio39308_playlist.json";
						Intent loadIntent = Audio39308_PlaylistManager
							.createLoadIntent(this, filename);
						playIntent
							.putExtra(
								"com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
									IdGenerator
										.next(),
									loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent
							.getService(this,
								playingRequestCode,
								playIntent, 0);

						if (pendingIntent == null)
						{
							String errorMessage;
							errorMessage = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this,
								errorMessage, Toast.LENGTH_LONG)
								.show();
						}
						else
						{
							// Uses the bound cache service when present. Otherwise the download is
							// requested through an intent to AudioCacheService with AUTOPLAY set.
							if (audioCacheService == null)
							{
								intent = new Intent(
									"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
									currentItem.uri);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							else
							{
								audioCacheService
									.startDownload(
										currentItem.uri,
										false, true,
										pendingIntent);
							}

							// Analytics
							getEventName();
							getString(R.string.Audio39308_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39308");
						}
					}
				}
			}
				break;
			// Download only: same routing as above, but with AUTOPLAY false.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist
						.getItem(itemIndex);
					if (currentItem != null
						&& currentItem.isDownloadable()
						&& !currentItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							intent = new Intent(
								"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
								currentItem.uri);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService
								.download(
									currentItem.uri);
						}
					}
				}
			}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem currentItem = playlist
						.getItem(itemIndex);
					if (currentItem != null)
					{
						audioCacheService
							.cancelDownload(
								currentItem.uri);
					}
				}
			}
				break;
			case 14:
			{
				playTrack(itemIndex);

				// Analytics
				getEventName();
				getString(R.string.Audio39308_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39308");
			}
				break;
			case 15:
			{
				playTrack(itemIndex);

				// Analytics
				getEventName();
				getString(R.string.Audio39308_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39308");
			}
				break;
			// Pause and stop (16, 17) act only when the row is the current track of the list the
			// service is playing.
			case 16:
			{
				if (audioService != null
					&& playlist != null)
				{
					boolean playing = false;
					if (playlist
						.isSamePlaylist(audioService.getPlaylist()))
					{
						playing = playlist.isCurrentIndex(itemIndex);
					}

					if (playing)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService
							.getPauseAction(), null, this,
							audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
				break;
			case 17:
			{
				if (audioService != null
					&& playlist != null)
				{
					boolean playing = false;
					if (playlist
						.isSamePlaylist(audioService.getPlaylist()))
					{
						playing = playlist.isCurrentIndex(itemIndex);
					}

					if (playing)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService
							.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
				break;
			// Restarts a track's progress. The playing track is also sought to 0. Any other row
			// only has its stored progress reset, and only when the cache service is bound.
			case 18:
			{
				if (audioService != null
					&& playlist != null)
				{
					boolean playing = false;
					if (playlist
						.isSamePlaylist(audioService.getPlaylist()))
					{
						playing = playlist.isCurrentIndex(itemIndex);
					}

					boolean changed = false;
					if (playing)
					{
						changed = true;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final int position = 0;
						audioService.seekTo(position);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(
								playlist
									.getUri(itemIndex), position);
						}
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(
								playlist
									.getUri(itemIndex), 0);
							changed = true;
						}
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			// Deletes the cached file through the bound service or, without one, through a DELETE
			// intent.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist
						.getItem(itemIndex);
					if (currentItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent(
								"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
								currentItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService
								.deleteCachedFile(
									currentItem.uri);
						}
					}
				}
			}
				break;
			default:
			{
				return (super
					.onContextItemSelected(item));
			}
		}
		return (handled);
	}

	/**
	 * Records the action, then makes sure WRITE_EXTERNAL_STORAGE is granted. Without the grant it
	 * sends a request, after an explanation dialog when the system advises one, using the group as
	 * request code, and onRequestPermissionsResult finishes the job. With the grant already held
	 * it calls setAudioAs for the group at once and clears the pending state.
	 */
	private void requestRingtonePermission(int group, int itemId)
	{
		pendingGroup = group;
		pendingItemId = itemId;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, permission))
			{
				// Explain why the permission is needed.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// pendingGroup is used as the request code, so the result arrives
							// under the action's group.
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(
									Audio39308.this, new String[]
								{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
									pendingGroup);
							}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingGroup = UNDEFINED;
								pendingItemId = UNDEFINED;
							}
								break;
							default:
							{
								pendingGroup = UNDEFINED;
								pendingItemId = UNDEFINED;
							}
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingGroup = UNDEFINED;
						pendingItemId = UNDEFINED;
					}
				};
				showPermissionDialog(message, dialogClickListener, cancelListener);
			}
			else
			{
				// Directly ask for the permission.
				final String[] permissions = new String[]
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(
					this, permissions, group);
			}
			return;
		}

		// Permission has already been granted.
		switch (group)
		{
			case 1:
				setAudioAs(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAudioAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAudioAs(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingGroup = UNDEFINED;
		pendingItemId = UNDEFINED;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. Back or
	 * outside taps go to cancelListener.
	 */
	private void showPermissionDialog(final String message,
		 final DialogInterface.OnClickListener dialogClickListener,
		 final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app
			.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogClickListener)
			.setNegativeButton(android.R.string.cancel, dialogClickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Request codes 1 to 3 are the action groups from requestRingtonePermission. Example: granting
	 * after choosing the ringtone entry on row 4 gives code 1 with pendingItemId 4, so
	 * setAudioAs(4, TYPE_RINGTONE) runs. The pending state is cleared afterwards for every code,
	 * whether granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
		final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingItemId,
						RingtoneManager.TYPE_RINGTONE);
				}
			}
				break;
			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingItemId,
						RingtoneManager.TYPE_NOTIFICATION);
				}
			}
				break;
			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingItemId,
						RingtoneManager.TYPE_ALARM);
				}
			}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * Explains why the write-settings grant is needed. On OK it opens the system screen for this
	 * package with request code 50, and onActivityResult picks the flow up again.
	 */
	private void requestWriteSettings(final int group, final int itemId)
	{
		pendingGroup = group;
		pendingItemId = itemId;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Direct the user to the Settings page for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
						final int requestCode = 50;
						startActivityForResult(intent, requestCode);
					}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingGroup = UNDEFINED;
						pendingItemId = UNDEFINED;
					}
						break;
					default:
					{
						pendingGroup = UNDEFINED;
						pendingItemId = UNDEFINED;
					}
						break;
				}
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingGroup = UNDEFINED;
				pendingItemId = UNDEFINED;
			}
		};
		showPermissionDialog(message, dialogClickListener, cancelListener);
	}
	/**
	 * Before API 23 there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean allow = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allow = Settings.System.canWrite(this);
		}
		return (allow);
	}

	/**
	 * Called from the lookup listener. It clears the task and pending item at once and posts the
	 * dialog update to the UI handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
	{
		infoTask = null;
		pendingItem = null;

		Runnable task = new Runnable()
		{
			@Override
			public final void run()
			{
				// Remove the progress dialog.
				removeDialog(3);

				// ShoutcastInfo.empty() is compared by identity, so only that exact object, or
				// null, takes the title-only path with an empty status section.
				if (result == null
					|| result == ShoutcastInfo.empty())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					String lineSeparator = System.getProperty(
						"line.separator");
					// With a song title, the dialog title becomes the track title, two line
					// separators, then the song title. Example: "A" and "B" give "A\n\nB" where
					// the separator is "\n".
					if (result.getSongTitle().length() > 0)
					{
						trackInfoTitle = (item.title
							+ lineSeparator
							+ lineSeparator
							+ result.getSongTitle());
					}
					else
					{
						trackInfoTitle = item.title;
					}
					int resId;
					// A status of 0 is shown as offline and anything else as online. Listener
					// counts, peak, maximum and bitrate follow on separate lines.
					if (result.status == 0)
					{
						resId = R.string.metadata_status_offline;
					}
					else
					{
						resId = R.string.metadata_status_online;
					}
					trackInfoShoutcast = (getString(resId)
						+ lineSeparator
						+ getString(R.string
							.metadata_current_listeners,
							result.currentListeners,
							result.uniqueListeners)
						+ lineSeparator
						+ getString(R.string
							.metadata_peak_listeners,
							result.peakListeners)
						+ lineSeparator
						+ getString(R.string
							.metadata_max_listeners,
							result.maxListeners)
						+ lineSeparator
						+ getString(R.string
							.metadata_bitrate,
							result.bitrate));
				}
				// Artist, album and year are cleared here (a file's tags come through
				// TrackMetadataListener), so their sections stay hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// Show the alert.
				final int dialogId = 2;
				showDialog(dialogId);

				String url = item.uri;
				// The analytics label records whether this URL was the last one that failed.
				final boolean good = isNewHtml(url);

				String label;
				label = (good) ? "Valid 7.html" : "Invalid 7.html";
				Analytics.trackEvent(
					"Audio",
					"Show Track Info",
					label);
			}
		};

		if (handler != null)
		{
			handler.post(task);
		}
	}

	/**
	 * False for null or for the last URL that reported an error, so a failed status page is not
	 * requested again.
	 */
	private boolean isNewHtml(String filename)
	{
		boolean isNew = (filename != null
			&& !filename.equals(lastBadHtml));
		return (isNew);
	}
	/**
	 * Managed dialog factory: id 2 is the track info dialog and id 3 is the progress dialog shown
	 * while info is fetched. The info view is inflated once and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				final LayoutInflater factory = LayoutInflater
					.from(this);
				final int resLayout = R.layout.audio_track_info;
				trackInfoView = factory.inflate(resLayout, null);

				final View view = trackInfoView;
				dialog = new android.support.v7.app.AlertDialog.Builder(
					this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(view)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog,
							final int id)
						{
							// Closing the dialog clears the flag, so it is not restored after
							// recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
				break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
				break;
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return (dialog);
	}
	/**
	 * Fills dialogs right before each show: id 2 copies the trackInfo fields into the view, and id
	 * 3 starts the lookup for pendingItem. Managed dialogs are prepared again when restored, so a
	 * restored pendingItem starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Nothing is filled while the flag is off or the view is missing.
				if (!showingTrackInfo)
				{

				}
				else if (trackInfoView == null)
				{

				}
				else
				{
					View view = trackInfoView;
					int resId = R.id.title_text;
					TextView titleText
						= (TextView) view.findViewById(resId);
					if (titleText == null)
					{

					}
					else
					{
						// An empty or null title shows the track_has_no_title string instead.
						boolean emptyResult = false;
						if (trackInfoTitle == null
							|| trackInfoTitle.length() == 0)
						{
							emptyResult = true;
						}

						if (emptyResult)
						{
							resId = R.string.track_has_no_title;
							String title = getString(resId);
							titleText.setText(title);
						}
						else
						{
							titleText.setText(trackInfoTitle);
						}
					}

					resId = R.id.artist_heading;
					View artistHeading = view.findViewById(resId);
					resId = R.id.artist_line;
					View artistLine = view.findViewById(resId);
					resId = R.id.artist_text;
					TextView artistText = (TextView) view
						.findViewById(resId);
					// Each section follows the same rule. Empty or null text hides its heading,
					// line and text; otherwise all three are shown and the text is set.
					if (trackInfoArtist == null
						|| trackInfoArtist.length() == 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					resId = R.id.album_heading;
					View albumHeading = view.findViewById(resId);
					resId = R.id.album_line;
					View albumLine = view.findViewById(resId);
					resId = R.id.album_text;
					TextView albumText = (TextView) view
						.findViewById(resId);
					if (trackInfoAlbum == null
						|| trackInfoAlbum.length() == 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					resId = R.id.year_heading;
					View yearHeading = view.findViewById(resId);
					resId = R.id.year_line;
					View yearLine = view.findViewById(resId);
					resId = R.id.year_text;
					TextView yearText = (TextView) view.findViewById(resId);
					if (trackInfoYear == null
						|| trackInfoYear.length() == 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					resId = R.id.shoutcast_heading;
					View shoutcastHeading = view.findViewById(resId);
					resId = R.id.shoutcast_line;
					View shoutcastLine = view.findViewById(resId);
					resId = R.id.shoutcast_text;
					TextView shoutcastText = (TextView) view
						.findViewById(resId);
					if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() == 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					resId = R.id.description_heading;
					View descriptionHeading = view.findViewById(resId);
					resId = R.id.description_line;
					View descriptionLine = view.findViewById(resId);
					resId = R.id.description_text;
					TextView descriptionText = (TextView) view
						.findViewById(resId);
					if (trackInfoDescription == null
						|| trackInfoDescription.length() == 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out. Only
							// the description branch restores the saved offset.
							resId = R.id.scrollview;
							final ScrollView scrollView
								= (ScrollView) view.findViewById(resId);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
				break;
			case 3:
			{
				// No pending item means the lookup cannot start, so an error toast is posted
				// instead.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams query a status page. If this URL is the last one that failed,
					// the dialog is filled with an empty result instead.
					if (item.type.isLiveStream())
					{
						String url = item.uri;
						final boolean good = isNewHtml(url);
						if (good)
						{
							pendingItem = item;

							TrackInfoTask.Listener listener;
							listener = new TrackInfoTask.Listener()
							{
								public final void onTrackInfo(final ShoutcastInfo result)
								{
									showTrackInfo(item, result);
								}
								// An error records the URL in lastBadHtml, so later requests for
								// it skip the network lookup.
								public final void onError(String url,
									int code)
								{
									// Remember the status page that could not be read.
									lastBadHtml = url;
								}
							};
							StreamInfoTask task;
							task = new StreamInfoTask(listener);
							infoTask = task;

							String[] params = new String[]
							{
								item.uri
							};
							task.execute(params);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoTask.Listener listener;
						listener = new TrackInfoTask.Listener()
						{
							public final void onTrackInfo(final ShoutcastInfo result)
							{
								showTrackInfo(item, result);
							}
							public final void onError(String uri,
								int code)
							{
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						// Asset tracks are opened from the app's assets, prefixed with the list's
						// folder. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask task;
							task = new AssetInfoTask(new TrackMetadataListener(this, item));
							infoTask = task;

							try
							{
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null
									&& !"".equals(folder))
								{
									final String separator = "/";
									filename
										= folder
											+ separator
											+ filename;
								}
								// openFd throws for an asset that cannot be opened as a file
								// descriptor; that lands in the catch below.
								AssetFileDescriptor afd = getAssets().
									openFd(filename);
								task.execute(
									new AssetFileDescriptor[]
								{
									afd
								});
							}
							catch (IOException e)
							{
								// An unreadable asset clears the lookup state and posts
								// TrackInfoErrorTask instead of the dialog.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									Runnable errorTask = new TrackInfoErrorTask(this, item);
									handler.post(errorTask);
								}
							}
						}
						else
						{
							// Other tracks are read by URI in a FileInfoTask, and
							// TrackMetadataListener fills and shows the dialog.
							FileInfoTask task;
							task = new FileInfoTask(new TrackMetadataListener(this, item));
							infoTask = task;

							task.execute(new String[]
							{
								item.uri
							});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						Runnable errorTask = new UnableToGetInfoTask(this);
						handler.post(errorTask);
					}
					Analytics.trackEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
				}
			}
				break;
		}
	}

	/**
	 * Request 50 returns from the write-settings screen. If the grant is now held, the saved
	 * action resumes through requestRingtonePermission; otherwise the pending state is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				boolean proceed = false;
				if (canWriteSettings())
				{
					proceed = true;
				}

				if (proceed)
				{
					if (pendingGroup != UNDEFINED)
					{
						if (pendingItemId != UNDEFINED)
						{
							requestRingtonePermission(pendingGroup, pendingItemId);
						}
					}
				}
				else
				{
					pendingGroup = UNDEFINED;
					pendingItemId = UNDEFINED;
				}
			}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE count as not a phone. If the telephony service is
	 * unavailable, the device is assumed to be one.
	 */
	private boolean isPhone()
	{
		boolean phone;
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			// Unable to tell if it is a phone.
			// Allow it anyway.
			phone = true;
		}
		else if (telephonyManager.getPhoneType()
			!= TelephonyManager.PHONE_TYPE_NONE)
		{
			phone = true;
		}
		else
		{
			phone = false;
		}
		return (phone);
	}

	/**
	 * Checks, in order, that external storage is mounted, a list exists, the index is valid and
	 * the item is not a live stream. It then sends the item, folder and type to
	 * SetRingtoneService. A ringtone needs a phone, while notification and alarm sounds are
	 * allowed on any device, and each failed check shows a toast.
	 */
	private void setAudioAs(final int itemId, final int type)
	{
		boolean ready = false;

		if (Environment
			.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()))
		{
			ready = true;
		}

		boolean enabled = false;
		if (ready)
		{
			if (playlist == null)
			{
				String statusText = getString(R.string.error_no_playlist);
				Toast.makeText(this,
					statusText, Toast.LENGTH_LONG).show();
			}
			else
			{
				AudioItem currentItem = null;
				if (playlist.isValidIndex(itemId))
				{
					currentItem = playlist
						.getItem(itemId);
				}

				if (currentItem == null)
				{
					String statusText;
					statusText = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this,
						statusText, Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean stream = currentItem.type.isLiveStream();
					if (stream)
					{
						final int resId;
						resId = R.string.unable_to_set_live_stream;
						final Object[] formatArgs = new Object[] {getTypeName(type)};
						String statusText = getString(resId, formatArgs);
						Toast.makeText(this,
							statusText, Toast.LENGTH_LONG).show();
					}
					else if (isPhone())
					{
						enabled = true;
					}
					else if (type
						== RingtoneManager.TYPE_RINGTONE)
					{

						String notice;
						final int resId;
						resId = R.string.unable_to_set_ringtone_on_wifi;
						notice = getString(resId);
						Toast.makeText(this,
							notice, Toast.LENGTH_LONG).show();
					}
					else
					{
						enabled = true;
					}

					if (enabled)
					{
						Intent intent = new Intent(this,
							SetRingtoneService.class);
						intent
							.putExtra(
								"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM",
								currentItem);
						intent
							.putExtra(
								"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent
							.putExtra(
								"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
			}
		}
		else
		{
			final int resId;
			resId = R.string.unable_to_set_no_external_storage;
			final Object[] formatArgs = new Object[] {getTypeName(type)};
			String notice = getString(resId, formatArgs);
			Toast.makeText(this,
				notice, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException; the callers here pass only the three constants.
	 */
	private String getTypeName(final int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
			}
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
			}
				break;
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
			}
				break;
			default:
				throw new IllegalArgumentException(
					"Invalid type: " + type);
		}
		String typeName = getString(resId);
		return (typeName);
	}

	/**
	 * Builds share text: the title, then album, artist and year in parentheses separated by ", ",
	 * then the URI for remote items, all wrapped in the listening_to string. Example: title "T",
	 * album "A", no artist and year "Y" give "T (A, Y)". Without a title, the URI alone is used,
	 * or an empty string.
	 */
	private String describeItem(final AudioItem item)
	{
		String itemText = "";

		String itemName = null;
		boolean itemNameExists = false;
		if (item != null)
		{
			itemName = item.title;
			if (itemName != null && itemName.length() > 0)
			{
				itemNameExists = true;
			}
		}

		if (itemNameExists)
		{
			itemText = itemName;

			String track = item.album;
			String disc = item.artist;
			String sortOrder = item.year;

			boolean trackExists = false;
			if (track != null && track.length() > 0)
			{
				trackExists = true;
			}

			boolean discExists = false;
			if (disc != null && disc.length() > 0)
			{
				discExists = true;
			}

			boolean sortOrderExists = false;
			if (sortOrder != null && sortOrder.length() > 0)
			{
				sortOrderExists = true;
			}

			if (trackExists
				|| discExists
				|| sortOrderExists)
			{
				itemText += " (";
				boolean trackWritten = false;
				boolean discWritten = false;
				if (trackExists)
				{
					trackWritten = true;
					itemText += track;
					if (discExists)
					{
						discWritten = true;
						final String separator = ", ";
						itemText += (separator + disc);
					}
				}
				else if (discExists)
				{
					discWritten = true;
					itemText += disc;
				}

				// The comma before the year appears only when something was already written inside
				// the parentheses.
				if (sortOrderExists)
				{
					itemText += ((trackWritten || discWritten) ? (", ")
						: (""));
					itemText += sortOrder;
				}
				itemText += ")";
			}

			if (item.isRemote())
			{
				if (itemText.length() > 0)
				{
					itemText += " ";
				}

				itemText += item.uri;
			}
		}
		else
		{
			String itemUrl = null;
			if (item != null)
			{
				itemUrl = item.uri;
			}
			if (itemUrl != null && itemUrl.length() > 0)
			{
				itemText = item.uri;
			}
		}

		String description = getString(R.string.listening_to,
			itemText);
		return (description);
	}
	/**
	 * Routes control buttons by view id. Prev and next move the service when it plays this list;
	 * otherwise they only move the list's cursor and redraw the rows.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				// Plays the list's current index, or 0 when there is no list. The list is handed
				// to the service first, so the index refers to it.
				final int position;
				if (playlist == null)
				{
					position = 0;
				}
				else
				{
					position = playlist
						.getCurrentIndex();
				}
				startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
				startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				// Analytics
				getEventName();
				getString(R.string.Audio39308_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39308");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent previousIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(previousIntent);
			}
			else
			{
				if (playlist == null)
				{
					String errorMessage;
					errorMessage = getString(R.string.error_no_playlist);
					Toast.makeText(this,
						errorMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter
							.notifyDataSetChanged();
					}
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService
					.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist == null)
				{
					String errorMessage;
					errorMessage = getString(R.string.error_no_playlist);
					Toast.makeText(this,
						errorMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					final Playlist.AdvanceReason userAction = Playlist
						.AdvanceReason.MANUAL;
					playlist
						.next(
							userAction);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter
							.notifyDataSetChanged();
					}
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a feedback toast.
			Playlist.ShuffleMode playlistMode = getShuffleMode();

			String feedbackMessage;
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				feedbackMessage = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				feedbackMessage = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(playlistMode,
				feedbackMessage);
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
			// step.
			switch (repeatMode)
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

	/**
	 * Expands the refresh item's action view to show progress. When the menu item does not exist
	 * yet, it records the request in progressWhenReady instead.
	 */
	private void startRefreshAnim()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat
				.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// Start once the menu item exists.
			progressWhenReady = true;
		}
	}
	/**
	 * Collapses the action view if present, and always drops a deferred request.
	 */
	private void stopRefreshAnim()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat
				.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar and rebuilds the controls from the service. When the service plays
	 * this list, the bar gets the duration as maximum, the current position and a new change
	 * listener, and a progress loop starts while playing. Otherwise the bar is disabled, the times
	 * read 0:00 and the title shows the no-track label.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService != null
			&& isPlayingPlaylist())
		{
			// Enable seek bar.
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when no title view is cached or the shown status is
				// null or the no-track label. An error message already in the title is therefore
				// kept.
				if (titleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track)))
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int currentPosition = audioService
					.getPosition();
				// An UNDEFINED (-1) position or duration shows 0:00.
				if (currentPosition != UNDEFINED)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(
						TimeFormatter.format(
							currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != UNDEFINED)
				{
					setTotalTime(
						TimeFormatter.format(
							duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				// Update the seek bar after every second.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Replaced on every refresh. A user drag seeks the service only while it still plays
			// this list, but the label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBarArg, int progress,
					boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(
							TimeFormatter.format(
								progress));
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
			});

			boolean playing = audioService.isPlaying();
			updatePlayButtons(
				playing);
		}
		else
		{
			// Disable seek bar.
			seekBar.setEnabled(false);

			seekBar.setProgress(0);

			updatePlayButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTimeView();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a LOAD of "Audio39308_playlist.json" with the given age limit. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeInMillisecs)
	{
		Intent intent = new Intent(
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.action.LOAD", null,
			this, Audio39308_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39308_playlist.json");

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMillisecs);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39308.PlaylistManager.action.SAVE", null,
			this, Audio39308_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39308_playlist.json");

		// Publishes this screen's list as the manager's current playlist before the SAVE intent is
		// sent.
		Audio39308_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Shows pause only while this screen's list is playing, and play otherwise. The buttons are
	 * looked up once and cached.
	 */
	private void updatePlayButtons(final boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL uses the shuffle drawable in the accent tint. SHUFFLE keeps the drawable and
	 * switches to the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator
						.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator
						.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
				}
					break;
				case SHUFFLE:
					shuffleIndicator
						.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator
						.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator
						.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the primary tint, with the repeat and repeat-one drawables. OFF
	 * and any other value use the repeat drawable in the accent tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					repeatIndicator
						.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator
						.setColorFilter(ThemeUtils
							.getAttrColor(
								this,
								R.attr.colorPrimary));
					repeatIndicator
						.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator
						.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator
						.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator
						.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator
						.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator
						.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator
						.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text == null
			|| text.length() == 0)
		{
			return;
		}

		// Created once with empty text; later calls only swap the text and show it again.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText mirrors what the title shows, and the receivers and updateControls compare it
	 * with the no-track label.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Stops blinking and forces the elapsed time visible. It does nothing before the label has
	 * been looked up.
	 */
	private void showTimeView()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker
					.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Receives file or asset metadata for the info dialog. It removes the progress dialog, fills
	 * title, artist, album and year (blank when metadata is null), clears the status section and
	 * shows dialog 2. It holds the activity and the item given when the lookup started.
	 */
	static final class TrackMetadataListener implements MetadataListener {
		final Audio39308 owner;
		final AudioItem item;

		TrackMetadataListener(Audio39308 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(final TrackMetadata metadata) {
			owner.removeDialog(3);
			owner.infoTask = null;
			owner.trackInfoTitle       = item.title;

			if (metadata != null) {
				owner.trackInfoArtist      = metadata.artist;
				owner.trackInfoAlbum       = metadata.album;
				owner.trackInfoYear        = metadata.year;
			}
			else {
				owner.trackInfoArtist      = "";
				owner.trackInfoAlbum       = "";
				owner.trackInfoYear        = "";
			}
			owner.trackInfoShoutcast   = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo     = true;
			owner.pendingItem = null;
			owner.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Posted when there is no pending item; removes the progress dialog and shows a toast.
	 */
	static final class UnableToGetInfoTask implements Runnable {
		final Audio39308 owner;

		UnableToGetInfoTask(Audio39308 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
