/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by sending action intents to AudioService, which
 * it also binds to for direct calls such as getState and seekTo. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes each of these, so the binding and
 * the receivers exist only between those two calls. Loaded or expanded playlists come from
 * Audio39283_PlaylistManager as broadcasts that replace the playlist field, reapply the shuffle
 * and repeat modes stored in shared preferences, and pass the new list to the service. Playback
 * changes come back as broadcasts that update the seek bar, time labels, title and play/pause
 * buttons, while a one-second runnable advances the position during play.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this to
 * the adapter more than once.
 */
public class Audio39283 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Obtained in onCreate; every receiver registered through it in onStart is unregistered
	 * through it in onStop, so it has to exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	private static boolean showAlternateTheme = true;
	/**
	 * Yields "audio_event": "Audio" lowercased to "audio", followed by the "_event" suffix.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Static, so a single helper is shared by every instance of this activity, including one
	 * recreated after rotation.
	 */
	private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
	@Override protected final boolean isHelperEnabled()
	{
		// Asks the shared helper whether it is enabled for this activity, passing the fixed string
		// "none" as the second argument.
		return andromoHelper.isEnabled(this, "none");
	}

	// <editor-fold desc="Fields">
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Set to null when the cache service disconnects.
	 */
	private MetadataLoader playlistLoader;
	/**
	 * The list this screen shows. onCreate builds it directly for a fixed list; otherwise it
	 * arrives later through PlaylistManagerReceiver. On bind it can be replaced by the service's
	 * own instance when both describe the same list, so the field and the service may share one
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Background of the music controls bar, set from colorPrimary in applyColors whenever that
	 * value is not -1.
	 */
	private int musicControlsColor;
	/**
	 * Tint for the transport icons, title and times, and for shuffle or repeat when they are
	 * active. The default 0xDFFFFFFF is white with alpha 0xDF, 223 of 255, about 87% opaque, and
	 * holds until applyThemeColors replaces it.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators while they are inactive.
	 */
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Set when startRefreshing runs before the refresh menu item exists. onCreateOptionsMenu
	 * checks it once the menu is built and expands the item then. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * while this is set.
	 */
	private boolean needRefreshAction;
	/**
	 * Non-null only while the inflated menu contains the refresh item; startRefreshing and
	 * stopRefreshing act on it only then.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * serviceStarting stops onStart and playTrack from binding a second time while a bind is in
	 * progress. onStop resets both flags after unbinding, so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private PlaybackCacheTask cacheTask;

	/**
	 * When true, track 0 is played as soon as both the playlist and the service are present.
	 * onCreate clears it, and it is cleared again once acted on.
	 */
	private boolean startFromFirst;
	/**
	 * Index taken from the AutoPlayTrack extra on a fresh launch; -1 means none. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service
	 * consumes it once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the track resources describe a list that must be expanded by the playlist manager;
	 * saved across recreation as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean showShareAction = true;
	/**
	 * Phase of the blink: the next tick shows the time label when true and hides it when false.
	 */
	private boolean blinkOn = false;

	// Toggles the current time text on and off while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current phase and then flips it. With blinkOn false the label is
		// hidden and blinkOn becomes true, so the following tick shows it again. Nothing happens
		// until currentTimeView has been looked up.
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Looked up again on each updatePlaybackUi and set to null in onStop together with
	 * trackTitleView, so views from before a stop are not reused.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily in setTotalTimeText.
	 */
	private TextView totalTimeView;
	/**
	 * Looked up lazily in setCurrentTimeText; the blinker and stopTitleBlink do nothing while it
	 * is still null.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * StatusText and compared with the no_track string to decide whether a new title may overwrite
	 * it.
	 */
	private String statusText;
	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper. showTrackInfo and the error paths use it so that results from the info tasks touch
	 * dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * These four flags choose which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. The ringtone entry also needs telephony hardware.
	 */
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Rotation of the default display read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	protected LinearLayoutManager layoutManager;
	/**
	 * Index passed to ListNames.getName to build fallback share text when nothing better is known.
	 */
	int selectedIndex = -1;

	// <editor-fold desc="GetProperties">
	@Override public final String[] getActivityClasses()
	{
		// The activity classes come from the string array resource activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	// </editor-fold>

	@Override protected final String getActivityType() { return "Audio"; }

	@Override protected final String getActivityTitle() { return getString(R.string.Audio39283_activity_title); }

	@Override protected final void setContentLayout()
	{
		// audio_main must contain the controls stub and the recycler that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	protected RecyclerView recyclerView;

	/**
	 * A colorAccent of -1 means no accent was given. Primary then becomes the text color of
	 * the toolbar theme, or keeps its current value when the theme attribute is
	 * absent. An opaque white accent is also the int -1, so it takes the same path. Secondary
	 * starts equal to primary and is derived from the foreground only when the toolbar theme
	 * exists.
	 */
	private void applyThemeColors(int colorAccent)
	{
		if (colorAccent == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context foreground = ThemeUtils.getThemedContext(this, theme);
				int contrast = ThemeUtils.getPrimaryColor(foreground);
				primaryColor = contrast;
			}
		}
		else
		{
			primaryColor = colorAccent;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			Context foreground = ThemeUtils.getThemedContext(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(foreground, primaryColor);
		}

		// Tinting runs last so the views receive both colours just computed.
		applyThemeColorFilter();
	}

	/**
	 * SRC_IN keeps only each icon's alpha shape and fills it fully with the colour. Views missing
	 * from the current layout are skipped. Shuffle and repeat start with the secondary colour
	 * here; updateShuffleIcon and updateRepeatIcon switch them to primary when active.
	 */
	private void applyThemeColorFilter()
	{
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(primaryColor);
		}
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
		{
			time_current.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null)
		{
			time_total.setTextColor(primaryColor);
		}
	}

	/**
	 * A colour of -1 counts as not supplied. A -1 primary leaves the controls background
	 * untouched, while the accent is forwarded in every case so that applyThemeColors can fall
	 * back to the toolbar theme.
	 */
	@Override protected final void applyColors(int colorPrimary, int colorAccent)
	{
		if (colorPrimary != -1)
		{
			musicControlsColor = colorPrimary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}

		applyThemeColors(colorAccent);
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires the buttons and restores saved state, then chooses how to
		// get a playlist. An expandable list is loaded through the playlist manager service;
		// otherwise it is built directly from the four resource arrays. Colours are applied last,
		// once the controls stub has been inflated.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio39283_activity_title);

		// The controls bar sits in a ViewStub. Inflating it replaces the stub with the
		// music_controls layout; if inflation returns nothing, the stub is hidden instead.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps whatever id its own layout gives it.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (null == inflated)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Looked up only when not cached, the same lazy pattern that updatePlayPauseButtons uses.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Every transport control shares this activity as click listener; onClick tells them apart
		// by view id.
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// The recycler is not null-checked, so audio_main must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Lets RecyclerView skip measuring itself again when only the adapter's contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Records whether a track-info dialog was open or pending before recreation, so the
		// playlist load below can ask for a fresh file.
		boolean oldShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			oldShowingTrackInfo = showingTrackInfo;

			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track-info item counts as showing info as well.
			if (trackInfoItem != null) oldShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text before any service data arrives, so the bar does not
			// flash empty.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// The refresh flags are restored so that onCreateOptionsMenu can show progress again
			// for an expansion still running.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromFirst = false;
		// When the playlist manager is idle, this screen starts its own load or builds the list.
		// When the manager is busy, the result arrives later through PlaylistManagerReceiver, and
		// only the refresh state is set here.
		if (!Audio39283_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio39283_track_types, R.array.Audio39283_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A saved playlist is accepted for up to one day: 1000 × 60 × 60 × 24 = 86,400,000
				// ms, which fits in an int before widening to long. With track info showing or
				// pending, the limit drops to 0.
				long maxAge = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || oldShowingTrackInfo)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Fixed list: the path is the same one expandPlaylist uses, and shuffle and repeat
				// come from stored preferences, so the list opens in the last chosen modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39283/playlist_341749_214224_39283";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39283_track_files,
					R.array.Audio39283_track_titles, R.array.Audio39283_track_descriptions,
					R.array.Audio39283_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// The service may not be bound yet, so any autoplay is left for onServiceConnected
				// to perform.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation the saved flag is kept; only a fresh launch recomputes it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio39283_track_types, R.array.Audio39283_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio39283_PlaylistManager.isExpanding(this))
			{
				// The menu does not exist yet, so startRefreshing only records the request in
				// progressWhenReady.
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerAd);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// displayRotation stays -1 when no default display is returned.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// An accent of -1 means primary is taken from the toolbar theme, if there is one.
		applyThemeColors(-1);
	}

	/**
	 * Connection to AudioService: binding is started in onStart or playTrack and released in
	 * onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The service instance comes from the binder's serviceRef and can be null; the checks
			// below guard for that.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// If the service is paused on this list, the time label starts blinking at once rather
			// than waiting for the next state broadcast.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null) titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one takes this screen's list, with retries
				// reset and auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// When both describe the same list, the service's instance is used, so this
					// screen shows its current index and play state, and the adapter is pointed at
					// it as well.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// If autoPlayTrack is set, then autoplay that track.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					// Clearing both flags keeps a later rebind from starting playback again.
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if (startFromFirst)
				{
					playTrack(0);
					startFromFirst = false;
				}
			}
			// The icons follow stored preferences rather than the service, because getShuffleMode
			// and getRepeatMode read preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at audio_cache.dat and then calls mergeAndDelete with
	 * this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio39283_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	// </editor-fold>

	// <editor-fold desc="UiLifecycle">

	@Override protected void onPause()
	{
		super.onPause();

		// Stores the scroll row and play state each time the screen leaves the foreground.
		savePlaybackState();

		// Reset here because onRetainCustomNonConfigurationInstance sets it only around a
		// configuration change.
		retainingInstance = false;
	}

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	@Override protected void onRestart()
	{
		// A fixed list needs nothing on return. An expandable one resumes from the manager's
		// status: EXPANDED triggers a fresh expansion, and SAVED reloads the file if it is at most
		// a day (86,400,000 ms) old.
		super.onRestart();

		if (!playlistExpandable) return;

		AdManager.refresh();

		PlaylistStatus playlistStatus = Audio39283_PlaylistManager.getStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (playlistStatus == PlaylistStatus.SAVED)
		{
			loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override public final void refreshAds()
	{
		super.refreshAds();

		LinearLayout bannerAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Reloads the banner into the same container used in onCreate.
		AdManager.loadBanner(this, bannerAd);
	}

	@Override
	protected void onStart()
	{
		// Binding and each receiver registration are guarded by flags and null checks, so a second
		// onStart without an onStop in between registers nothing twice.
		super.onStart();

		// The player type is read from PodcastPreferences at each start.
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			// The START action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE
			// creates the service if needed, but binding does not deliver the intent to
			// onStartCommand.
			Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Service broadcasts for state, now-playing text, position, track change and error are
			// all handled by AudioServiceReceiver.
			IntentFilter mainFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			mainFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mainFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			mainFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			mainFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, mainFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Results from SetRingtoneService come back to this screen as these two actions.
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Replies from the playlist manager: loaded, not loaded, saved, expanded and error.
			IntentFilter playlistManagerFilter =
				new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Refreshes the controls at once. If the service is not bound yet, this shows the idle
		// state until onServiceConnected calls it again.
		updatePlaybackUi();
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is known and its list is the same list as this screen's, as
		// judged by Playlist.isSamePlaylist. Receivers and controls use it to ignore playback of
		// other lists.
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				return true;
			}
		}
		return false;
	}

	private boolean cachedFileExists(String file)
	{
		// Short-circuits on a missing service or an empty name, so getFilePath is called only for
		// a non-empty name.
		return audioCacheService != null && file != null && file.length() > 0 &&
			new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * Brings the AudioService's playlist in line with the given playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				// matches compares the service's list with the current playlist field, not with
				// the argument. The current index is carried over only when they differ.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// A different list in the service is left in place, and the new list is
						// not handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it points at the item the service
					// reports as current. Otherwise the current item is looked up in the new list,
					// first with indexOf and then by its uri; without a current item the index
					// becomes -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that isValidIndex rejects, such as -1, leaves the new list's own
					// current index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's current playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached unless the service held a different list; a null service list is simply
			// replaced.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Background pass over this screen's playlist that reconciles each entry tracked by the cache
	 * service with the files on disk and with what the service is playing, then redraws the list
	 * if anything changed. audioActivity must be set before execute, because everything is read
	 * through it.
	 */
	final class PlaybackCacheTask extends AsyncTask
	{
		Audio39283 audioActivity;

		@Override protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = audioActivity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && audioActivity.audioCacheService != null)
			{
				// With caching off, every cached flag is cleared in this pass, because fileExists
				// is then false for every row.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queueMultipleTracks =
					CacheSettings.isAutoDownloadEnabled();

				// With the service bound, the pass also fixes playing states; without it, only the
				// file checks run.
				if (audioActivity.audioService != null)
				{
					boolean isCurrentPlaylist = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() is compared instead of the
					// service's item.
					AudioItem currentItem = isCurrentPlaylist? audioActivity.audioService.getCurrentItem():
						AudioItem.empty();
					int n = audioActivity.playlist.size();
					for (int i = 0; i < n; i++)
					{
						// Checked on each row so that cancel(true) from onStop ends the loop
						// early; onPostExecute does nothing for a cancelled task.
						if (isCancelled()) break;
						AudioItem item = audioActivity.playlist.getItem(i);
						if (item == null) continue;
						String filename = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (audioActivity.audioCacheService.isTracked(filename))
						{
							CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(filename);
							// Flag set but file gone, or caching off, clears the flag. Flag clear
							// but state DOWNLOADED sets the flag if the file is there and
							// otherwise resets the state to NONE; both count as a change. Example:
							// DOWNLOADED with caching on and the file present leads to setFlag
							// true.
							if (cacheItem.cached)
							{
								boolean fileExists = cachingEnabled && audioActivity.cachedFileExists(cacheItem.fileName);
								if (!fileExists)
								{
									audioActivity.audioCacheService.setFlag(filename, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cachingEnabled && audioActivity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										audioActivity.audioCacheService.setFlag(filename, true);
									}
									else
									{
										audioActivity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries are downloaded only when auto-download is on and the
							// item is downloadable and not a live stream. PLAYING or STREAMING
							// entries for any row other than the service's current track are reset
							// to STOPPED.
							if (queueMultipleTracks && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									audioActivity.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
							{
								audioActivity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's state is then set from the service, even when the
						// cache service does not track it: STREAMING or PLAYING while playing,
						// PAUSED while paused. A stopped service leaves the state unchanged.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							if (audioActivity.audioService.isPlaying())
							{
								if (audioActivity.audioService.isStreaming())
								{
									audioActivity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
								}
								else
								{
									audioActivity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioActivity.audioService.isPaused())
							{
								audioActivity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Same file reconciliation as above, without the queue and play-state steps.
					int n = audioActivity.playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled()) break;
						AudioItem item = audioActivity.playlist.getItem(i);
						if (item == null) continue;
						String filename = item.uri;
						if (audioActivity.audioCacheService.isTracked(filename))
						{
							CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(filename);
							if (cacheItem.cached)
							{
								boolean fileExists = cachingEnabled && audioActivity.cachedFileExists(cacheItem.fileName);
								if (!fileExists)
								{
									audioActivity.audioCacheService.setFlag(filename, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cachingEnabled && audioActivity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
									{
										audioActivity.audioCacheService.setFlag(filename, true);
									}
									else
									{
										audioActivity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (audioActivity.playlist != null)
			{
				AudioCacheService service = audioActivity.audioCacheService;
			}

			// Boxed because this raw AsyncTask passes its result as Object.
			return new Boolean(changed);
		}

		@Override protected final void onPostExecute(Object result)
		{
			// Runs on the main thread, so the adapter may be notified directly.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (audioActivity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override protected final void onCancelled()
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's list, so
			// another screen's playback does not move these controls.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
			{
				String actionState = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of an AudioService.PlaybackState constant;
				// valueOf throws for anything else, including null.
				switch (AudioService.PlaybackState.valueOf(actionState))
				{
					case Stopped:
					{
						// Stopped resets the bar and time, shows play, ends the blink, and blanks
						// the title unless it already reads no_track.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						// Preparing shows the new title and the pause button straight away, with
						// the position at 0:00.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}
					case Playing:
					{
						// updatePlaybackUi resets the maximum and the position and restarts the
						// one-second progress loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();

						break;
					}
					case Paused:
					{
						// Paused shows play and starts the time label blinking until a later state
						// stops it.
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
					}
				}
				// Rows are redrawn after every state change so that their play marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position updates only while the seek bar is known; the same value feeds the
				// bar and, through TimeFormatter, the label.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Text arriving while the service is stopped is
				// blanked unless the title is null or already reads no_track. Example: state
				// Stopped, statusText "Intro", new text "Chapter 1" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() ==
					AudioService.PlaybackState.Stopped && statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves the title as it
				// was.
				String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces this screen's playlist, a
	 * failed load starts an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If audioService exists and the AudioService's playlist is the
				// current playlist, change the service's playlist too.
				boolean changeAudioServicePlaylist = false;
				// This check has to run before the playlist field is replaced below, because it
				// compares the service's list with the old one.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						changeAudioServicePlaylist = true;
					}
				}

				// Modes are read from preferences before the swap and written onto the loaded
				// list, so the modes stored in the file are overwritten by the user's current
				// choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				// Replace the current playlist with the loaded playlist.
				Playlist loadedPlaylist = Audio39283_PlaylistManager.getCurrentPlaylist();
				// With no list from the manager, the screen is left unchanged.
				if (loadedPlaylist == null)
				{
					return;
				}

				playlist = loadedPlaylist;

				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = playlistMode;

				syncServicePlaylist(playlist);

				refreshPlaylistAdapter();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				// Saves the loaded list back with the modes just set.
				savePlaylist();

				// If the service held nothing or the old list, it is handed the new list directly,
				// even after syncServicePlaylist has already done so.
				if (changeAudioServicePlaylist)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				}

				updatePlaybackUi();

				// Restarts the blink if the service is paused on the new list.
				if (audioService != null && isPlayingCurrentPlaylist())
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that no list was loaded, the list is expanded afresh
				// from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If audioService exists and the AudioService's playlist is the
				// current playlist, change the service's playlist too.
				boolean changeAudioServicePlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						changeAudioServicePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				// Replace the current playlist with the expanded playlist.
				Playlist loadedPlaylist = Audio39283_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (changeAudioServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress ends even when the manager returned no list.
				stopRefreshing();
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra(
					"com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only an
				// expansion error changes anything here: it ends the refresh progress started by
				// expandPlaylist.
				if (playlistStatusString != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshing();
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart and
	 * onStop test these fields.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	@Override protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// so no second save competes with its own.
		if (playlistExpandable &&
			!Audio39283_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Each step is guarded, so a missing binding or receiver is skipped.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// Reset with serviceBound so that the next onStart binds again.
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so that updatePlaybackUi looks the title view up again and rewrites the title on
		// return.
		trackTitleView = null;
		seekBar = null;

		// The menu's progress view is collapsed even if an expansion is still running; it is shown
		// again when the activity is recreated, because onCreate calls startRefreshing while the
		// manager is expanding.
		stopRefreshing();
	}
	@Override
	protected void onDestroy()
	{
		// Cancels any running track-info task and clears the pending item before the activity
		// goes.
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}
		trackInfoItem = null;

		// audioService is dropped here rather than in onStop, so the reference outlives the
		// binding until destruction.
		audioService = null;

		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys here must match those read in onCreate.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastInvalidHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the open dialog's scroll view, so the restored dialog
			// reopens at the same place.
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	// </editor-fold>

	private void expandPlaylist()
	{
		// Starts the playlist manager service with the four resource array ids and the JSON file
		// name, asking it to save after expanding. Before the service starts, the manager is given
		// an empty list carrying this screen's path, modes and owner class. Progress shows until
		// an EXPANDED or ERROR broadcast arrives.
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio39283_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39283/playlist_341749_214224_39283";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio39283_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio39283_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio39283_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio39283_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio39283_track_types);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39283_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}

	private void refreshPlaylistAdapter()
	{
		// Creates the adapter on first use and afterwards swaps the list in place, restores the
		// saved scroll row, and then consumes any autoplay request if the service is bound.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio39283));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Row saved by savePlaybackState; 0 when none has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// If autoPlayTrack is set, then autoplay the track.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean serviceIsStopped = audioService.isStopped();
				// Autoplay starts only when the service is stopped, or paused on another list, so
				// it does not interrupt current playback. Example: with the service playing any
				// list, nothing starts, but autoPlayTrack is still reset to -1.
				boolean differentItem = audioService.isPaused() && !isCurrentPlaylist;
				if (serviceIsStopped || differentItem)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startFromFirst)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean serviceIsStopped = audioService.isStopped();
				boolean differentItem = audioService.isPaused() && !isCurrentPlaylist;
				if (serviceIsStopped || differentItem)
				{
					playTrack(0);
				}
			}
			// startFromFirst is cleared once the playlist and the service have both been present,
			// whether or not track 0 started.
			startFromFirst = false;
		}
	}

	/**
	 * Invoked when the item at position is clicked.
	 * @param position The position of the track in the playlist that is clicked.
	 */
	@Override public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio39283_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39283");
	}

	/**
	 * Sets the specified track to play.
	 * @param whichTrack The track to play from the current playlist.
	 */
	private void playTrack(int whichTrack)
	{
		// Sets the list's current index, then hands the whole list to the service and sends its
		// play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index
		// or the service is not bound, but the index has already moved by then.
		if (playlist != null)
		{
			playlist.setCurrentIndex(whichTrack);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem)adapter.getItem(whichTrack): null;
		if (item != null)
		{
			if (audioService != null)
			{
				// Set the AudioService's playlist to the current playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", whichTrack);
				startService(intent);

				// Forces updatePlaybackUi to rewrite the title for the new track.
				trackTitleView = null;

				// Binding with the play intent makes sure a connection follows; otherwise the
				// controls are refreshed now.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void updatePlaybackUi()
	{
		// With the service on this list, enables the bar, sets its maximum to the duration, shows
		// position and times, and starts the one-second progress loop while playing. Otherwise it
		// shows an idle bar with 0:00 and no_track. A -1 from getPosition or getDuration shows
		// 0:00.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when the view was dropped, there is no status
					// text, or it reads no_track, so an error message in the title survives a
					// refresh.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressUpdater posts itself again each second for as long as the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only drags by the user seek; a drag while
				// another list plays moves only the label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Picks play or pause from the service's current state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns the SharedPreferences that store the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Applies the mode to the service and the screen's list, updates the icon, stores the name
		// under REPEAT_MODE with commit, which writes synchronously, and shows the message when
		// there is one.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The screen's list is shuffled directly. The service's list is reshuffled only if its
		// order differs from the screen's, so a service list already in the same order as the
		// freshly shuffled screen list is left alone; with no screen list it is reshuffled in
		// every case.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null? !servicePlaylist.hasSameOrder(playlist): true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, the key that getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences take priority: with nothing stored, the OFF default name is read back as
		// OFF. The chain through the playlist, the service and OFF runs only when prefs is null. A
		// stored name that is not a RepeatMode constant makes valueOf throw.
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: preferences with default SEQUENTIAL first, then the
		// playlist, the service and finally SEQUENTIAL when prefs is null.
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void loadPlaylist(long maxAgeInMillis)
	{
		// Asks the manager to read the saved JSON list, accepting it only if it is no older than
		// maxAgeInMillis; PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.action.LOAD",
			null, this, Audio39283_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39283_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		// The list travels through the manager's static current-playlist slot, set just before the
		// service starts, rather than inside the intent.
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39283.PlaylistManager.action.SAVE",
			null, this, Audio39283_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
			"Audio39283_playlist.json");

		Audio39283_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps or removes the share and refresh items. refreshMenuItem is held only while the
		// refresh item exists, and a pending progress request is applied once it does.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu opens. Any
		// repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				int subItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
					R.id.shuffle_mode_off: R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int subItemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK: subItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: subItemId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void savePlaybackState()
	{
		// Saves the first fully visible row, or 0 when none is fully visible, and with a playlist
		// also its state name and current index, into this activity's own preferences. Example:
		// rows 3 to 9 fully shown give listIndex 3, which refreshPlaylistAdapter scrolls back to.
		if (layoutManager != null)
		{
			int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = firstCompletelyVisible != RecyclerView.NO_POSITION? firstCompletelyVisible: 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for handled items. Unhandled ids, the shuffle entries, and the repeat
		// entries when there is no playlist fall through to the base class.
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll row is saved before expanding, so the rebuilt list can scroll back to
				// it.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getString(R.string.Audio39283_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39283");
				Analytics.trackEvent("Audio", "Refresh", null);

				result = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist == null) break;
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist == null) break;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist == null) break;
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
				break;
			}
			case R.id.share:
			{
				// Uses the service's now-playing text, plus the uri for remote items; without a
				// service track, the playlist's current item; and last the list name at
				// selectedIndex. Example: title "Psalm 1" with remote uri u gives listening_to
				// with "Psalm 1", then " u".
				String nowPlaying = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				result = true;
				break;
			}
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
			case R.id.stop:
			{
				// Stop goes through the service's own stop action; without a service the item
				// still counts as handled.
				if (audioService != null)
				{
					Intent intentStop = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intentStop);
				}
				result = true;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries the row position as item id and the action as group id, which
		// onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist == null) return;

		if (!playlist.isValidIndex(position)) return;

		AudioItem track = playlist.getItem(position);
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position; -1 goes straight to the base class, as does an unknown
		// group.
		int whichItem = item.getItemId();
		if (whichItem != -1)
		{
			switch (item.getGroupId())
			{
				case 6: // Track info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(whichItem);
						if (audioItem != null)
						{
							// The progress dialog is shown first; preparing it in onPrepareDialog
							// is what starts the lookup for trackInfoItem.
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}
				case 1: // Ringtone
				{
					if (ringtoneEnabled)
					{
						// Write-settings comes first: without it the user is sent to the system
						// screen, and the storage request follows from onActivityResult.
						if (canWriteSettings())
						{
							requestFileSavePermission(1, whichItem);
						}
						else
						{
							requestWriteSettingsPermission(1, whichItem);
						}
					}
					break;
				}
				case 2: // Notification
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestFileSavePermission(2, whichItem);
						}
						else
						{
							requestWriteSettingsPermission(2, whichItem);
						}
					}
					break;
				}
				case 3: // Alarm
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestFileSavePermission(3, whichItem);
						}
						else
						{
							requestWriteSettingsPermission(3, whichItem);
						}
					}
					break;
				}
				case 4: // Share
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem track = playlist.getItem(whichItem);
							if (track != null)
							{
								String nowPlaying = buildNowPlayingText(track);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
										ListNames.getName(this, selectedIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 11: // Download and play track
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(whichItem);
						if (track != null && track.isDownloadable())
						{
							if (!track.type.isLiveStream())
							{
								// Each PendingIntent gets its own IdGenerator request code, so the
								// play intent and the load intent do not replace each other or
								// earlier ones with matching intents.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = track.title;

								Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null,
									this, AudioService.class);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", whichItem);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
								{
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
									Audio39283_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
								}

								// A second PendingIntent reloads this screen's playlist file
								// through the playlist manager and rides inside the play intent.
								Intent loadIntent = Audio39283_PlaylistManager.createLoadIntent(this,
									"Audio39283_playlist.json");

								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, intent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service is called directly; otherwise a
									// DOWNLOAD intent carries the uri together with the autoplay
									// intent.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(track.uri, false, true, pendingIntent);
									}
									else
									{
										intent = new Intent(
											"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
										intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", track.uri);
										intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
										intent.putExtra(
											"com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									getEventName();
									getString(R.string.Audio39283_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio39283");
								}
								else
								{
									Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				case 12: // Download track
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(whichItem);
						if (track != null && track.isDownloadable())
						{
							if (!track.type.isLiveStream())
							{
								// Same two routes as above, with autoplay off.
								if (audioCacheService != null)
								{
									audioCacheService.download(track.uri);
								}
								else
								{
									Intent intent = new Intent(
										"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", track.uri);
									intent.putExtra(
										"com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13:
				{
					// Needs the bound cache service; there is no intent route for cancelling.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(whichItem);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 14: // Play
				{
					playTrack(whichItem);
					getEventName();
					getString(R.string.Audio39283_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39283");
					break;
				}
				case 15: // Play
				{
					playTrack(whichItem);
					getEventName();
					getString(R.string.Audio39283_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio39283");
					break;
				}
				case 16: // Pause
				{
					// Pause acts only when the selected row is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null)
					{
						boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isSelectedItem = playlist.isCurrentIndex(whichItem);
						if (isPlayingCurrentPlaylist && isSelectedItem)
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: // Stop
				{
					// Same rule as pause: only the current track of the playing list is stopped.
					if (audioService != null && playlist != null)
					{
						boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isSelectedItem = playlist.isCurrentIndex(whichItem);
						if (isPlayingCurrentPlaylist && isSelectedItem)
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							Intent intentStop = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(intentStop);
						}
					}
					break;
				}
				case 18: // Reset position
				{
					// Seeks the playing track to 0 if it is this row, and in both cases stores
					// progress 0 for the row's uri when the cache service is bound, then redraws
					// the rows.
					if (audioService != null && playlist != null)
					{
						boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isSelectedItem = playlist.isCurrentIndex(whichItem);
						boolean cacheStatusChanged = false;
						if (isPlayingCurrentPlaylist && isSelectedItem)
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							// Seek to beginning.
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(
									playlist.getUri(whichItem),
									0);
							}
							cacheStatusChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(
								playlist.getUri(whichItem),
								0);
							cacheStatusChanged = true;
						}
						if (cacheStatusChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: // Delete Cached File
				{
					// Deletes through the bound cache service, or through a DELETE intent when it
					// is not bound.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(whichItem);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm; -1 when
	 * nothing is pending. The type also serves as the permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Row waiting on the permission answer; -1 when nothing is pending.
	 */
	private int pendingPermissionItem = -1;

	private void requestFileSavePermission(int ringtonePermission, int whichItem)
	{
		// Pending values are set on entry so that the permission callback knows which row and
		// sound type to use.
		pendingPermissionType = ringtonePermission;
		pendingPermissionItem = whichItem;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission it asks, first showing an explanation dialog when the system
		// says one is due; with permission granted, the sound is set at once.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonListener =
					new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The request code is the pending type from the field, which
									// onRequestPermissionsResult maps back to a ringtone type.
									ActivityCompat.requestPermissions(Audio39283.this, new
										String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
								}
								default:
								{
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
								}
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					};
				showPermissionDialog(message, buttonListener, cancelListener);
			}
			else
			{
				// No explanation needed, just request the permission.
				int requestCode = ringtonePermission;
				ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Maps 1, 2 and 3 to the ringtone, notification and alarm types; other values set
			// nothing. Pending values are cleared afterwards.
			switch (ringtonePermission)
			{
				case 1:
					setItemAsSound(whichItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(whichItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(whichItem, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener buttonListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which value; the cancel
		// listener covers back or outside taps.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the pending sound types; other codes go to the base class. Example:
		// code 2 with the first result granted sets the pending row as notification sound. Pending
		// values are cleared in every case afterwards.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private void requestWriteSettingsPermission(int ringtonePermission, int whichItem)
	{
		// Pending values are kept so that the storage request can follow once write-settings is
		// granted.
		pendingPermissionType = ringtonePermission;
		pendingPermissionItem = whichItem;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonListener =
			new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system write-settings page for this package; the grant is
							// checked in onActivityResult with canWriteSettings rather than from
							// resultCode.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						default:
						{
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			};
		showPermissionDialog(message, buttonListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the permission is granted at install, so true is returned.
		return Build.VERSION.SDK_INT >= 23? Settings.System.canWrite(this): true;
	}

	// <editor-fold desc="OnActivityResult">
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Both pending values must still be set; if the dialog chain cleared either, nothing
			// follows.
			if (canWriteSettings())
			{
				// WRITE_SETTINGS permission granted,
				// now get the WRITE_EXTERNAL_STORAGE permission.
				if (pendingPermissionType != -1 && pendingPermissionItem != -1)
				{
					requestFileSavePermission(pendingPermissionType, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	// </editor-fold>

	private AudioService audioService;

	private boolean hasTelephony()
	{
		// Counted as present when no manager is returned; only PHONE_TYPE_NONE counts as no
		// telephony.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			// Device without phone hardware.
			return false;
		}
		return true;
	}

	private void setItemAsSound(int whichItem, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and telephony for ringtones. Each failure shows a toast and stops; on success
		// SetRingtoneService receives the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(whichItem))
		{
			item = playlist.getItem(whichItem);
		}
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
				return;
			}
			else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}
			// Start the SetRingtoneService.
			Intent intent = new Intent(this,
				SetRingtoneService.class);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a user friendly name for the specified ringtone type.
	 * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE,
	 * RingtoneManager.TYPE_ALARM, or RingtoneManager.TYPE_NOTIFICATION.
	 * @return A user friendly name for the specified ringtone type.
	 * @throws java.lang.IllegalArgumentException
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// Joins the title with album, artist and year in parentheses, skipping empty parts,
		// appends the uri for remote items, and passes the result through listening_to. Example:
		// title "T", album "A", no artist, year "Y" gives "T (A, Y)". With no title the uri alone
		// is used.
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String speaker = item.album;
				String series = item.artist;
				String message = item.year;

				boolean hasSpeaker = speaker != null && speaker.length() > 0;
				boolean hasSeries = series != null && series.length() > 0;
				boolean hasMessage = message != null && message.length() > 0;

				if (hasSpeaker || hasSeries || hasMessage)
				{
					title += " (";
					if (hasSpeaker)
					{
						title += speaker;
						if (hasSeries)
						{
							title += ", " + series;
						}
						if (hasMessage)
						{
							title += ", " + message;
						}
					}
					else if (hasSeries)
					{
						title += series;
						if (hasMessage)
						{
							title += ", " + message;
						}
					}
					else if (hasMessage)
					{
						title += message;
					}
					title += ")";
				}

				nowPlaying = title;
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				String file = item.uri;
				if (file != null && file.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		// Play hands the screen's list to the service and starts from its current index, or 0
		// without a list. Previous and next go through the service when it plays this list, and
		// otherwise only move the screen list's index.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
					playlist != null? playlist.getCurrentIndex(): 0);
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio39283_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39283");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes and shows a toast naming the new one.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Looked up lazily in onCreate and updatePlayPauseButtons and reused afterwards.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private void startRefreshing()
	{
		// Expands the refresh action view now if the menu exists; otherwise remembers the request
		// in progressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
			return;
		}
		progressWhenReady = true;
	}

	private void stopRefreshing()
	{
		// Clears the pending request even when there is no menu item to collapse.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only for this screen's list, so another list playing shows the play
		// button. When both buttons exist, exactly one of them is visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// Active shuffle is tinted primary and keeps its drawable; sequential sets the shuffle
		// drawable again and uses the secondary colour.
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

					break;
				}
				case SEQUENTIAL:
				{
					Drawable shuffleEnabled = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffle.setImageDrawable(shuffleEnabled);
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					Drawable shuffleEnabled = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffle.setImageDrawable(shuffleEnabled);
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain drawable and
		// differ only in tint, primary when on and secondary when off.
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeat.setImageDrawable(repeatIcon);
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(repeatIcon);
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(color);
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(repeatIcon);
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(repeatIcon);
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
			}

		}
	}

	private void showToast(String message)
	{
		// A single Toast is reused, so rapid taps replace its text instead of queueing several
		// toasts.
		if (message == null || message.length() == 0) return;

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private Toast toast = null;

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so later comparisons with no_track
		// use the intended text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Runs on the main thread through the seek bar's queue. It stops posting itself once the
	 * service stops playing or either the service or the seek bar is gone. A -1 position is passed
	 * to setProgress unchanged while the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void stopTitleBlink()
	{
		// Leaves the label visible; does nothing while the label has not been looked up.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// <editor-fold desc="TrackInfo">
	TrackInfoTask infoLoader;

	/**
	 * True while the info dialog is open; saved so the dialog's contents survive recreation.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Read by isNewHtml and restored from saved state; volatile, so a write from any thread is
	 * seen by the next read.
	 */
	volatile String lastInvalidHtml;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog's lookup is pending,
	 * and saved as GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	private boolean isNewHtml(String html)
	{
		// True for any non-null uri other than the one stored in lastInvalidHtml; null counts as
		// not new. A live stream whose uri matches the stored one skips the lookup task.
		if (html != null && !html.equals(lastInvalidHtml))
		{
			return true;
		}
		return false;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// Clears the finished task and pending item, then on the main thread closes the progress
		// dialog, fills the trackInfo fields and opens the info dialog. An empty ShoutcastInfo
		// gives just the item title and no stream section.
		infoLoader = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Compared by reference with ShoutcastInfo.empty(), which the live-stream
					// branch of onPrepareDialog passes when it skips the lookup.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0?
							R.string.metadata_status_online:
							R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
							+ lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
							+ lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
							+ lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					if (isNewHtml(item.uri))
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	@Override protected Dialog onCreateDialog(int whichDialog)
	{
		// Each managed dialog is built once and reused; onPrepareDialog fills it each time it is
		// shown. removeDialog on the progress dialog forces it to be built again next time.
		Dialog dialog;
		switch (whichDialog)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override public final void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				return dialog;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling during a lookup stops the task and drops the pending item, so
						// a late result cannot open the info dialog.
						if (infoLoader != null)
						{
							infoLoader.cancel(true);
							infoLoader = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(whichDialog);
	}

	@Override protected void onPrepareDialog(int whichDialog, Dialog dialog)
	{
		// For the info dialog, each section (artist, album, year, stream, description) is shown
		// with its heading and line only when its text is non-empty. For the progress dialog,
		// preparing it starts the lookup task.
		super.onPrepareDialog(whichDialog, dialog);
		switch (whichDialog)
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view has been
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) return;

				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the text has a
							// height to scroll through.
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Picks a lookup by item kind: live streams with a new uri use StreamInfoTask,
				// assets open a file descriptor for AssetInfoTask, and other files use
				// FileInfoTask; each result ends in showTrackInfo.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;
							TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener()
							{
								@Override public void onTrackInfo(ShoutcastInfo shoutcastInfo)
								{
									showTrackInfo(audioItem, shoutcastInfo);
								}
							};
							StreamInfoTask streamInfoLoader = new StreamInfoTask(new Audio39283$16(this, audioItem));
							infoLoader = streamInfoLoader;
							streamInfoLoader.execute(new String[] {audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						trackInfoItem = audioItem;

						TrackInfoTask.Listener fileInfoListener = new TrackInfoTask.Listener()
						{
							@Override public void onTrackInfo(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfo(audioItem, shoutcastInfo);
							}
						};
						if (audioItem.isAsset())
						{
							AssetInfoTask assetInfoLoader = new AssetInfoTask(new Audio39283$17(this, audioItem));
							infoLoader = assetInfoLoader;
							try
							{
								// Asset paths are relative to the playlist folder when one is set.
								// Example: folder "audio" and uri "gen1.mp3" give
								// "audio/gen1.mp3".
								String path = audioItem.uri;
								String folder = playlist != null? playlist.folder: null;
								if (folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetInfoLoader.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoLoader = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override public final void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											// The first __FILENAME__ in the message is replaced by
											// the uri. Example: "Cannot read __FILENAME__" with
											// uri x gives "Cannot read x". The message then opens
											// in the info dialog as its title.
											String featured = getString(R.string.track_info_exception);
											String key = "__FILENAME__";
											int index = featured.indexOf(key);
											if (index >= 0)
											{
												featured = featured.substring(0, index) + audioItem.uri +
													featured.substring(index + key.length());
											}
											trackInfoTitle = featured;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);

											Analytics.trackEvent("Audio", "Show Track Info", "Error (IOException)");
										}
									});
								}
							}
						}
						else
						{
							FileInfoTask remoteInfoLoader = new FileInfoTask(new Audio39283$17(this, audioItem));
							infoLoader = remoteInfoLoader;
							remoteInfoLoader.execute(new String[] {audioItem.uri});
						}
					}
				}
				else
				{
					// Without a pending item, a toast says the track info could not be had.
					if (handler != null)
					{
						// Posted so that the message appears on the main thread after the dialog
						// has been prepared.
						handler.post(new Audio39283$19(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	@Override protected void onUserLeaveHint()
	{
	}
	// </editor-fold>
}
