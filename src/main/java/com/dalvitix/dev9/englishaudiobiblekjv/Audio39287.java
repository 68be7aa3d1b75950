/*
 * Shows one audio playlist as a RecyclerView list with play, pause, previous, next, shuffle and
 * repeat controls, while playback itself runs in AudioService, which the activity binds in onStart
 * and unbinds in onStop. Commands reach the service as startService intents, and state comes back
 * through local broadcasts handled by AudioServiceReceiver, plus a position poll every second
 * while playing. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Audio39287_PlaylistManager, whose results return as broadcasts to
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences, and a
 * long-press menu offers track info, sharing, caching and setting a track as a system sound.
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
import android.text.format.DateUtils;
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
 * This is an audio activity that displays audio tracks in the playlist.
 * It also has controls to play and stop the current track and shows
 * a seekbar and the current track title.
 */
public class Audio39287 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	private static boolean sFlag = true;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
	 * the fixed key "none".
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Request codes for the three ways a track can be set as a system sound. They also serve as
	 * pendingType values, and setAsWithPermission and onRequestPermissionsResult translate them
	 * into setAsSound types: 1 to 1, 2 to 2, 3 to 4.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Background color of the music controls bar, set only by applyColors(int, int) when it
	 * receives a toolbar color other than -1.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. updateControls
	 * and AudioServiceReceiver compare it with the no_track string, and it is saved and restored
	 * with the instance state.
	 */
	private String statusText;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; most methods check it for
	 * null because commands can only be sent while the service is connected.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Non-null only after cacheConnection connects; cache actions fall back to startService
	 * intents for AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background pass over the playlist does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. fillTrackInfo sets them, onPrepareDialog shows each
	 * non-empty one, and they round-trip through the instance state bundle so a recreated activity
	 * can redraw the dialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose info is being fetched behind progress dialog 3. It is set before showDialog(3)
	 * and cleared when the info arrives, when the progress dialog is cancelled, when an asset
	 * cannot be opened and in onDestroy; a non-null value restored from the bundle counts as
	 * showing track info in onCreate.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with item uris by hasNewTrackInfo; volatile, so a write made on another thread is
	 * seen by the main thread. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastInvalidHtml;
	/**
	 * True when the playlist comes from Audio39287_PlaylistManager instead of being built directly
	 * from resources; it gates the load, save and expand calls in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter update starts track 0 unless an auto-play
	 * index is pending; both consumers reset it to false so this happens only once.
	 */
	private boolean startFromFirst;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh progress should show but the options menu, and so refreshItem, does not
	 * exist yet; onCreateOptionsMenu then calls showRefreshAction.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while track info dialog 2 is meant to be visible; its OK button or cancel clears it,
	 * and onCreate uses it to pass a zero cache age to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * copy and PlaylistManagerReceiver with the manager's result, so code reads the field each
	 * time instead of keeping a reference.
	 */
	private Playlist playlist;
	private MetadataLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int trackIndex = -1;
	/**
	 * Request code and list position waiting on a permission grant or the write settings screen;
	 * -1 in both means nothing is pending. They are stored before any dialog opens because the
	 * answers arrive later in separate callbacks.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the visible
	 * toast instead of queuing another toast.
	 */
	private Toast statusToast = null;
	/**
	 * Tints for active and inactive controls; applyColors replaces both with colors taken from the
	 * theme or passed in.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect; bindingPending
	 * marks a bind already requested so onStart does not request a second one.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Gates for the context menu entries and their handlers; the three system sound options start
	 * disabled and sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no default display was found.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
	 * by onServiceConnected or updateAdapter, whichever finds both the service and the playlist
	 * ready, and then reset to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Connection to AudioService. On connect it stores the service, refreshes the controls and
	 * reconciles playlists: a non-empty service playlist that is the same as ours replaces the
	 * local copy so both share one object, an empty or missing one receives ours, and a non-empty
	 * different one is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			ComponentName componentName,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			Audio39287.this.audioService = (AudioService) binder.serviceRef.get();
			Audio39287.this.serviceBound = true;
			Audio39287.this.updateControls();
			// A service paused on this playlist makes the current time blink so the pause is
			// visible.
			if (
				Audio39287.this.audioService != null &&
				Audio39287.this.isCurrentPlaylistPlaying() &&
				Audio39287.this.audioService.getState() == AudioService.PlaybackState.Paused
			)
			{
				Audio39287.this.startTitleBlink();
			}
			if (
				(Audio39287.this.playlist != null) &&
				(Audio39287.this.audioService != null)
			)
			{
				Playlist serviceList = Audio39287.this.audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (Audio39287.this.playlist.isSamePlaylist(serviceList))
					{
						// The service is playing this playlist, so adopt its copy.
						Audio39287.this.playlist = serviceList;
						// retryCount and auto-resume are reset wherever this class hands a
						// playlist to the service after a user action or connection.
						Audio39287.this.audioService.retryCount = 0;
						Audio39287.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio39287.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					Audio39287.this.audioService.setPlaylist(Audio39287.this.playlist);
					Audio39287.this.audioService.retryCount = 0;
					Audio39287.this.audioService.setAutoResume(false);
				}
				// A pending auto-play index wins over startFromFirst, and both are cleared
				// afterwards so a later reconnection, for example after onStop and onStart, does
				// not start playback again.
				if (Audio39287.this.autoPlayIndex >= 0)
				{
					Audio39287.this.playTrack(Audio39287.this.autoPlayIndex);
					Audio39287.this.autoPlayIndex = -1;
					Audio39287.this.startFromFirst = false;
				}
				else if (Audio39287.this.startFromFirst)
				{
					Audio39287.this.playTrack(0);
					Audio39287.this.startFromFirst = false;
				}
			}		// if
			// Indicator icons are redrawn from the stored modes after every connection.
			Audio39287.this.updateModeIcons();
		}			// onServiceConnected

		@Override
		public final void onServiceDisconnected(
			ComponentName componentName
		)
		{
			// Runs when the connection to the service is lost, not on unbindService; audioService
			// keeps its last reference until onDestroy.
			Audio39287.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it first points the service at the shared file
	 * audio_cache.dat and then passes this activity's own file name to mergeAndDelete, in that
	 * order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			ComponentName name,
			IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			Audio39287.this.cacheService = (AudioCacheService) binder.serviceRef.get();
			Audio39287.this.cacheBound = true;
			Audio39287.this.cacheService.changeFile("audio_cache.dat");
			Audio39287.this.cacheService.mergeAndDelete("Audio39287_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(
			ComponentName componentName
		)
		{
			Audio39287.this.cacheBound = false;
			// playlistLoader is dropped together with the cache binding.
			Audio39287.this.playlistLoader = null;
		}
	};

	/**
	 * Each tick toggles the current-time label rather than the title. Starting from titleBlinkOn
	 * false, the first tick hides the label and the next shows it again; stopTitleBlink forces it
	 * visible when blinking ends.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override public final void run()
		{
			if (Audio39287.this.currentTimeView != null)
			{
				// Blink the current time by toggling its visibility.
				if (Audio39287.this.titleBlinkOn)
				{
					Audio39287.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio39287.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio39287.this.titleBlinkOn = !Audio39287.this.titleBlinkOn;
			}
		}
	}
	);

	/**
	 * Poll loop for the seek bar: each run reads the service position and, while playback
	 * continues, reposts itself one second later on the seek bar. It ends when playback stops or
	 * when audioService or seekBar is null, and onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run()
		{
			if (Audio39287.this.audioService == null)
			{
			}
			else if (Audio39287.this.seekBar == null)
			{
			}
			else
			{
				int position = Audio39287.this.audioService.getPosition();
				// -1 means the service has no position; the bar receives -1, which SeekBar clamps
				// to its minimum, and the label shows 0:00.
				if (position != -1)
				{
					Audio39287.this.seekBar.setProgress(position);
					Audio39287.this.setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					Audio39287.this.seekBar.setProgress(position);
					Audio39287.this.setCurrentTime("0:00");
				}
				if (Audio39287.this.audioService.isPlaying())
				{
					Audio39287.this.seekBar.postDelayed(Audio39287.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override protected final boolean isHelperEnabled()
	{
		return sharedHelper.isEnabled(this, "none");
	}		// hasAdsEnabled

	@Override public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}		// getActivityClasses

	@Override protected final String getActivityTitle()
	{
		return this.getString(R.string.Audio39287_activity_title);
	}		// getActivityTitle

	@Override protected final void setContentLayout()
	{
		this.setContentView(R.layout.audio_main);
	}		// setContentLayout

	/**
	 * Builds the controls from a view stub, sets up the list and restores saved state, then
	 * obtains the playlist in one of three ways: ask the manager to load an expandable playlist,
	 * build a fixed playlist from resource arrays at once, or wait for a load or expansion the
	 * manager is already running. Service binding and receiver registration wait for onStart.
	 */
	@Override public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setActivityTitle(R.string.Audio39287_activity_title);

		{
			// The controls bar is inflated from a stub; if inflation yields no view the stub is
			// hidden so it takes no space.
			ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
			if (viewStub != null)
			{
				viewStub.setLayoutResource(R.layout.music_controls);
				// With View.NO_ID, the inflated root keeps whatever id the music_controls
				// layout gives it instead of taking a new one.
				viewStub.setInflatedId(View.NO_ID);
				View view = viewStub.inflate();
				if (view == null)
				{
					viewStub.setVisibility(View.GONE);
				}
			}
			// Play and pause are cached in fields because updatePlayButtons toggles their
			// visibility often; the other buttons only need this activity as click listener.
			if (this.playButton == null)
			{
				this.playButton = (ImageButton) this.findViewById(R.id.play);
			}
			if (this.playButton != null)
			{
				this.playButton.setOnClickListener(this);
			}
			if (this.pauseButton == null)
			{
				this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
			}
			if (this.pauseButton != null)
			{
				this.pauseButton.setOnClickListener(this);
			}
			ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
			if (prev != null)
			{
				prev.setOnClickListener(this);
			}
			ImageButton next = (ImageButton) this.findViewById(R.id.next);
			if (next != null)
			{
				next.setOnClickListener(this);
			}
			ImageButton sIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
			if (sIndicator != null)
			{
				sIndicator.setOnClickListener(this);
			}
			ImageButton rIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
			if (rIndicator != null)
			{
				rIndicator.setOnClickListener(this);
			}
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
		// skip relayout of itself.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		boolean showTrackInfo;
		// A restored bundle brings back the track info fields and flags. A pending info fetch
		// counts as showing info, which below selects a maximum cache age of 0 for loadPlaylist
		// instead of one day.
		if (bundle != null)
		{
			showTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showTrackInfo;
			this.lastInvalidHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				showTrackInfo = true;
			}
			this.trackTitle = bundle.getString("TrackInfoTitle");
			this.trackAlbum = bundle.getString("TrackInfoAlbum");
			this.trackArtist = bundle.getString("TrackInfoArtist");
			this.trackYear = bundle.getString("TrackInfoYear");
			this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			// Restoring the title through setTrackTitle also puts it into the view when that view
			// already exists.
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showTrackInfo = false;
		}

		{
			Intent intent = this.getIntent();
			// The auto-play extra is read only on a fresh start; after recreation the intent is
			// unchanged and reading it again would replay the track.
			if (intent != null && bundle == null)
			{
				this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}

		this.startFromFirst = false;

		// When the manager is idle this activity picks the source itself. When a load or expansion
		// is already running, for example after a rotation, its result arrives later as a
		// broadcast, so nothing new is started here.
		if (!Audio39287_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39287_track_types, R.array.Audio39287_track_files);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				// One day is 86,400,000 ms; while track info is showing the limit drops to 0.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				boolean showingInfo = this.showingTrackInfo || showTrackInfo;
				if (showingInfo)
				{
					maxAge = 0;
				}
				this.loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays, with shuffle and repeat from the stored preferences and this class as
				// owner; updateAdapter shows it immediately.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.path = "Audio39287/playlist_341749_214224_39287";
				expander = expander.addTracks(
					this,
					R.array.Audio39287_track_files,
					R.array.Audio39287_track_titles,
					R.array.Audio39287_track_descriptions,
					R.array.Audio39287_track_types
				);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.updateAdapter();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start, since after recreation the bundle
			// supplied it. The refresh progress is shown again only for an expansion in progress.
			if (bundle == null)
			{
				this.needRefresh = this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio39287_track_types, R.array.Audio39287_track_files);
			}
			if (Audio39287_PlaylistManager.isExpanding(this))
			{
				this.showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		{
			final int contentAdLayoutId = R.id.contentAdLayout;
			LinearLayout linearLayout = (LinearLayout) this.findViewById(contentAdLayoutId);
			AdManager.loadBanner(this, linearLayout);
		}

		// Remember the screen rotation.
		final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 makes applyColors take the accent from the toolbar theme.
		this.applyColors(-1);
	}		// onCreate

	/**
	 * Tints the controls. -1 selects the primary color of the toolbar theme, leaving accentColor
	 * unchanged when the theme attribute is missing; any other value becomes the accent. -1 is
	 * also the int value of opaque white, 0xFFFFFFFF, so that value always selects the theme.
	 */
	private void applyColors(int newColor)
	{
		if (newColor == -1)
		{
			// Get the accent color from the theme.
			int tbtid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tbtid != 0)
			{
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tbtid));
			}
		}
		else
		{
			// Get the accent color from the newColor parameter.
			this.accentColor = newColor;
		}

		// Decide what inactive items should look like.
		this.inactiveColor = this.accentColor;
		// Shuffle and repeat indicators get the inactive color here, the theme's secondary color
		// or the accent as fallback; updateShuffleIcon and updateRepeatIcon switch them to the
		// accent when a mode is on.
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
		}

		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) this.findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(this.accentColor);
		}
		TextView current = (TextView) this.findViewById(R.id.time_current);
		if (current != null)
		{
			current.setTextColor(this.accentColor);
		}
		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) this.findViewById(R.id.time_total);
		if (total != null)
		{
			total.setTextColor(this.accentColor);
		}
	}		// applyColors

	/**
	 * Hook taking both colors: a toolbar color of -1 keeps the current controls background, and
	 * the accent goes on to applyColors(int), where -1 again means the theme color.
	 */
	@Override protected final void applyColors(int newToolbarColor, int newAccentColor)
	{
		if (newToolbarColor != -1)
		{
			this.controlsColor = newToolbarColor;
			LinearLayout mcl = (LinearLayout) this.findViewById(R.id.music_controls);
			if (mcl != null)
			{
				mcl.setBackgroundColor(this.controlsColor);
			}
		}
		this.applyColors(newAccentColor);
	}		// applyToolbarColors

	/**
	 * Builds the lowercase event prefix: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}		// getEventPrefix

	/**
	 * Binds AudioService with BIND_AUTO_CREATE, which creates the service if needed, and registers
	 * three local receivers. Each step is guarded, by the bound and pending flags or by the
	 * receiver field being null, so it runs once per start, and onStop undoes each one by clearing
	 * the same flags and fields.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Start AudioService
		if (!this.serviceBound && !this.bindingPending)
		{
			this.bindingPending = true;
			Intent bindIntent = new Intent(
				"com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null,
				this,
				AudioService.class
			);
			bindIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audioReceiver
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}				// if

		// Register ringtoneReceiver
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}				// if

		// Register playlistReceiver
		if (this.playlistReceiver == null)
		{
			// The manager's load, save, expand and error results arrive as these five actions, and
			// PlaylistManagerReceiver dispatches on them.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}				// if

		// Controls are synced with the service if it is already bound, or reset otherwise;
		// onServiceConnected syncs them again once the bind completes.
		this.updateControls();
	}		// onStart

	/**
	 * Returning to a stopped activity re-reads the manager's status for an expandable playlist:
	 * EXPANDED expands again and returns so no load follows, and SAVED loads the file with a
	 * one-day age limit.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio39287_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}				// if
	}					// onRestart

	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and playback state each time the activity leaves the
	 * foreground; retainingConfig is cleared here and set again only by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		this.savePlaybackState();
		this.retainingConfig = false;
	}

	/**
	 * Reloads the banner into the same layout onCreate used, after the base refresh.
	 */
	@Override public final void refreshAds()
	{
		super.refreshAds();
		final int contentAdLayoutId = R.id.contentAdLayout;
		final LinearLayout linearLayout = (LinearLayout) this.findViewById(contentAdLayoutId);
		AdManager.loadBanner(this, linearLayout);
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding it, cancels the cache pass, unbinds the service, unregisters the three receivers
	 * and drops view references.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		// Save the playlist if there was a refresh in process when quitting.
		if (this.playlistExpandable)
		{
			if (!Audio39287_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylist();
			}
		}

		if (this.syncTask != null)
		{
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		if (this.serviceBound)
		{
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindingPending = false;
		}		// if

		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}				// if

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}				// if

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}				// if

		// Detach the UI bindings to save memory.
		this.titleView = null;
		// With seekBar null, progressUpdater stops reposting itself, and updateControls looks both
		// views up again after the next start.
		this.seekBar = null;

		// Collapses the refresh progress so it does not stay expanded in a stopped activity, and
		// clears any deferred show.
		this.hideRefreshAction();
	}			// onStop

	/**
	 * Cancels a pending track info fetch and stops the blinker before the base teardown runs.
	 */
	@Override protected void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		if (this.titleBlinker != null)
		{
			this.titleBlinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; the flag lasts until
	 * the next onPause.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}			// onRetainCustomNonConfigurationInstance

	/**
	 * Saves everything onCreate restores. The dialog's scroll offset is read live from its
	 * ScrollView and written only while the info dialog is showing; otherwise onCreate falls back
	 * to 0.
	 */
	@Override public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (this.pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastInvalidHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				View scroll;
				scroll = this.trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					this.trackInfoScrollY = scroll.getScrollY();
					bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", this.trackTitle);
		bundle.putString("TrackInfoAlbum", this.trackAlbum);
		bundle.putString("TrackInfoArtist", this.trackArtist);
		bundle.putString("TrackInfoYear", this.trackYear);
		bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
		bundle.putString("TrackInfoDescription", this.trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}		// onSaveInstanceState

	@Override protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}		// onRestoreInstanceState

	/**
	 * Asks Audio39287_PlaylistManager to rebuild the playlist from the resource arrays. The
	 * manager gets a playlist without tracks that carries the path, current modes and owner, plus
	 * the resource ids and file name as extras; SAVE_AFTER_EXPANDING asks it to write the result,
	 * and PlaylistManagerReceiver does not call savePlaylist after PLAYLIST_EXPANDED as it does
	 * after PLAYLIST_LOADED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio39287_PlaylistManager.class
		);
		{
			Playlist.PlaylistBuilder expander;
			expander = new Playlist.PlaylistBuilder(this);

			expander.path = "Audio39287/playlist_341749_214224_39287";
			expander.loadMode = Playlist.LoadMode.AUTOMATIC;
			expander.shuffleMode = this.getShuffleMode();
			expander.repeatMode = this.getRepeatMode();
			expander.ownerClassName = this.getClass().getName();
			// The template is stored before startService so it is already in place when the
			// manager handles the intent.
			Audio39287_PlaylistManager.setCurrentPlaylist(expander.build());
		}
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39287_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39287_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39287_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39287_track_types);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39287_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		// The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		this.showRefreshAction();
	}		// expandPlaylist

	/**
	 * Shows the current playlist: creates the adapter the first time and later only swaps its
	 * playlist, then scrolls to the row saved by savePlaybackState. Besides onServiceConnected,
	 * this is where a pending auto-play or start-from-first request is honored, because either the
	 * playlist or the service may become ready last.
	 */
	private void updateAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}
		else if (this.recyclerView.getAdapter() == null)
		{
			// This sets the contents of the list with the results.
			final PlaylistAdapter adapter =
				new PlaylistAdapter(
					this,
					this, this,
					this.playlist,
					R.layout.audio_list_row_audio39287
				);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// getPreferences is private to this activity, unlike getPrefs; a missing listIndex scrolls
		// to row 0.
		SharedPreferences myPrefs = this.getPreferences(MODE_PRIVATE);
		if (myPrefs != null)
		{
			int listIndex = myPrefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null)
		{
			if (this.audioService == null)
			{
			}
			else if (this.autoPlayIndex < 0)
			{
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a paused track of this playlist is not overridden. For example, with
				// autoPlayIndex 3 and the service paused on this same playlist nothing plays, yet
				// the index is still reset to -1.
				if (this.startFromFirst)
				{
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
					{
						this.playTrack(0);
					}
					this.startFromFirst = false;
				}
			}
			else
			{
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
				{
					this.playTrack(this.autoPlayIndex);
				}
				this.autoPlayIndex = -1;
				this.startFromFirst = false;
			}
		}
	}	// updateAdapter

	/**
	 * A list tap plays that row; negative indices such as RecyclerView.NO_POSITION are ignored.
	 */
	@Override public final void onItemClick(final int index)
	{
		if (index < 0)
		{
			return;
		}
		this.playTrack(index);
		getEventPrefix();
		this.getString(R.string.Audio39287_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39287");
	}		// onAudioItemClicked

	/**
	 * Marks the row current, then asks the service to play it. The item comes from the adapter, so
	 * nothing is sent when the adapter has no item at that index or the service is not connected,
	 * though the playlist's current index has already moved. The playlist goes to the service
	 * first so the TRACK_INDEX extra refers to this list.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		{
			PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (pa != null)
			{
				item = (AudioItem) pa.getItem(index);
			}
		}
		if (item != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.retryCount = 0;
				this.audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(
					this.audioService.getPlayAction(),
					null,
					this,
					this.audioService.getClass()
				);
				serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
				this.startService(serviceIntent);

				// Dropping the title view makes updateControls treat the title as stale and take
				// the new now-playing text from the service.
				this.titleView = null;

				// If the service is not bound the same intent is used to bind, and
				// onServiceConnected then refreshes the controls.
				if (!this.serviceBound)
				{
					this.bindingPending = true;
					this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.updateControls();
				}
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by any code that opens
	 * the same name; per-activity values such as listIndex use getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences myPrefs = this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
		return myPrefs;
	}		// getPrefs

	/**
	 * Applies a repeat mode to the service, the local playlist and the icon, and stores it by enum
	 * name for getRepeatMode. A toast shows only for non-empty text, so menu callers pass null and
	 * the indicator button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode rm, String result)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(rm);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = rm;
		}
		this.updateRepeatIcon(rm);

		SharedPreferences myPrefs = this.getPrefs();
		if (myPrefs != null)
		{
			SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}
		if ((result != null) && (result.length() > 0))
		{
			this.showToast(result);
		}
	}		// setRepeatMode

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
	 * for SHUFFLE. The service list is shuffled only when there is no local playlist or when
	 * hasSameOrder reports that its order differs from the just-shuffled local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode pm, String result)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = pm;
			if (pm == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (this.audioService != null)
		{
			serviceList = this.audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = pm;
			if (pm == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist == null)
				{
					serviceList.shuffle();
				}
				else if (!serviceList.hasSameOrder(this.playlist))
				{
					serviceList.shuffle();
				}
			}
		}
		this.updateShuffleIcon(pm);

		SharedPreferences myPrefs = this.getPrefs();
		if (myPrefs != null)
		{
			SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", pm.name());
				editor.commit();
			}
		}
		if ((result != null) && (result.length() > 0))
		{
			this.showToast(result);
		}
	}		// setShuffleMode

	/**
	 * Reads the stored repeat mode, OFF when none is stored. Enum valueOf never returns null and
	 * throws IllegalArgumentException for an unknown name, so the fallbacks to the playlist, then
	 * the service, then OFF run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode rm = null;
		SharedPreferences myPrefs = this.getPrefs();
		if (myPrefs != null)
		{
			String name = myPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			rm = Playlist.RepeatMode.valueOf(name);
		}
		if (rm == null)
		{
			if (this.playlist != null)
			{
				rm = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				rm = this.audioService.getRepeatMode();
			}
			else
			{
				rm = Playlist.RepeatMode.OFF;
			}
		}
		return rm;
	}		// getRepeatMode

	/**
	 * Same pattern as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode pm = null;
		SharedPreferences myPrefs = this.getPrefs();
		if (myPrefs != null)
		{
			String name = myPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			pm = Playlist.ShuffleMode.valueOf(name);
		}
		if (pm == null)
		{
			if (this.playlist != null)
			{
				pm = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				pm = this.audioService.getShuffleMode();
			}
			else
			{
				pm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return pm;
	}		// getShuffleMode

	/**
	 * Stores the first fully visible row for the scroll restore in updateAdapter and, when a
	 * playlist exists, its playback state name and current index. When no row is fully visible,
	 * NO_POSITION (-1) is stored as row 0.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager == null)
		{
			return;
		}
		int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItem == RecyclerView.NO_POSITION)
		{
			firstItem = 0;
		}

		SharedPreferences myPrefs = this.getPreferences(MODE_PRIVATE);
		if (myPrefs != null)
		{
			SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstItem);
				if (this.playlist != null)
				{
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}	// savePlaybackState

	/**
	 * Inflates the list menu. Share stays as an always-shown action when allowed; refresh stays
	 * only when needRefresh is set, and its item is kept in refreshItem so showRefreshAction can
	 * expand it later. Progress requested before the menu existed is shown now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuAllowed)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}		// if
			}		// if
		}
		else
		{
			menu.removeItem(R.id.share);
		}		// if

		if (this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.showRefreshAction();
			}		// if
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}		// if

		return super.createOptionsMenu(inflater, menu);
	}		// onCreateOptionsMenu

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem pmi = menu.findItem(R.id.shuffle_mode);
		if (pmi != null)
		{
			SubMenu menu2 = pmi.getSubMenu();
			if (menu2 != null)
			{
				Playlist.ShuffleMode pm = this.getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int res = (pm == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = menu2.findItem(res);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem rmi = menu.findItem(R.id.repeat_mode);
		if (rmi != null)
		{
			SubMenu menu2 = rmi.getSubMenu();
			if (menu2 != null)
			{
				// OFF and any mode not listed keep the default repeat_mode_off entry.
				Playlist.RepeatMode rm = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (rm)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = menu2.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}		// onPrepareOptionsMenu

	/**
	 * Handles the options menu. Cases that set handled end here; the shuffle cases leave it false,
	 * as do unknown items, so super.onOptionsItemSelected also receives them. Repeat entries count
	 * as handled only when a playlist exists.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expanding so updateAdapter can restore it
				// when the new list arrives.
				this.savePlaybackState();
				this.expandPlaylist();
				getEventPrefix();
				this.getString(R.string.Audio39287_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio39287");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				boolean success = false;
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}		// if
				handled = success;
				break;
			}

			case R.id.repeat_mode_off:
			{
				boolean success = false;
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}		// if
				handled = success;
				break;
			}

			case R.id.repeat_mode_single:
			{
				boolean success = false;
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}		// if
				handled = success;
				break;
			}

			case R.id.share:
			{
				// Share text priority: the service's now-playing text, skipping the no_track
				// placeholder, followed by the uri for a remote item; otherwise the local
				// playlist's current item; otherwise listening_to formatted with the ListNames
				// name for trackIndex. For example, text T for a remote item with uri U gives
				// listening_to formatted with T, a space, then U.
				String playing = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(this.getString(R.string.no_track)))
					{
						playing = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (playing.length() > 0)
						{
							playing += " ";
						}
						playing += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					playing = this.getNowPlayingText(this.playlist.getCurrentItem());
				}
				String text = playing.length() == 0
					? this.getString(R.string.listening_to, ListNames.getName(this, this.trackIndex))
					: playing;

				// Sent as plain text through ACTION_SEND without wrapping it in a chooser.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				// Stop goes to the service; handled is true even without a service, so the base
				// class never sees this item.
				if (this.audioService != null)
				{
					Intent stopIntent = new Intent(
						this.audioService.getStopAction(),
						null,
						this,
						this.audioService.getClass()
					);
					this.startService(stopIntent);
				}
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}		// onOptionsItemSelected

	// Returns true if the audio service is playing this activity's playlist.
	private boolean isCurrentPlaylistPlaying()
	{
		return (this.audioService != null) && (this.playlist != null)
			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Builds a row's long-press menu. Each entry's item id is the row index and its group id names
	 * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
	 * onContextItemSelected dispatches on. An invalid index or missing playlist gives an empty
	 * menu, and the ringtone entry also needs a device with a phone.
	 */
	@Override public final void onCreateItemContextMenu(final ContextMenu actionMenu, final int index)
	{
		if (
			this.playlist != null &&
			this.playlist.isValidIndex(index)
		)
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				actionMenu.setHeaderTitle(item.title);
				// Use index as item id to make it easy to find the item selected.
				actionMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				actionMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasCellularPhone())
			{
				actionMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}		// if
			if (this.notificationAllowed)
			{
				actionMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}		// if
			if (this.alarmAllowed)
			{
				actionMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed)
			{
				actionMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}		// onCreateItemContextMenu

	/**
	 * Dispatches a context item by group id, with the row index carried as the item id. Group 6
	 * opens progress dialog 3, whose onPrepareDialog starts the info fetch; groups 1 to 3 set a
	 * system sound; group 4 shares; groups 11 to 19 control caching and playback. Handled groups
	 * return true even when their preconditions fail and nothing happens.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An item id of -1 carries no row, so the base class takes it.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			if (this.playlist != null)
			{
				AudioItem trackItem = this.playlist.getItem(index);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					// pendingItem is set before showDialog(3) because onPrepareDialog reads it to
					// choose which fetch to start.
					this.pendingItem = trackItem;
					this.showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		boolean handled = false;
		switch (groupId)
		{
			case 1:
				// When the app may already write system settings, the storage permission flow
				// starts; otherwise the row is parked and the user is sent to the write settings
				// screen, and onActivityResult replays the request on return.
				if (this.ringtoneAllowed)
				{
					if (this.canWriteSettings())
					{
						this.setAsWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
						break;
					}
					// Change settings first, then retry.
					this.requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, index);
				}
				break;

			case 2:
				if (this.notificationAllowed)
				{
					if (this.canWriteSettings())
					{
						this.setAsWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
						break;
					}
					// Change settings first, then retry.
					this.requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
				}
				break;

			case 3:
				if (this.alarmAllowed)
				{
					if (this.canWriteSettings())
					{
						this.setAsWithPermission(ALARM_PERMISSION_REQUEST_CODE, index);
						break;
					}
					// Change settings first, then retry.
					this.requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, index);
				}
				break;

			// Shares one row through getNowPlayingText; a missing row or playlist shows a toast
			// instead.
			case 4:
				if (this.shareAllowed)
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(index);
						if (selectedItem != null)
						{
							String text = this.getNowPlayingText(selectedItem);
							if (text.length() == 0)
							{
								text = this.getString(R.string.listening_to, ListNames.getName(this, this.trackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						this.startActivity(intent);
					}
				}
				break;

			default:
				switch (groupId)
				{
					case 11:
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(index);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
							{
								// Separate request codes from IdGenerator keep the play and load
								// PendingIntents apart, since getService with flags 0 returns the
								// existing PendingIntent when both the request code and the intent
								// match.
								final int requestCode = IdGenerator.next();

								Playlist list = this.playlist;
								String title = selectedItem.title;

								// Download the track, then play it when ready.
								Intent service = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
								service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
								service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
								if (list != null)
								{
									service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", list.id);
								}
								service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39287_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty())
								{
									service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
								}
								Intent load = Audio39287_PlaylistManager.createLoadIntent(
									this,
									"Audio39287_playlist.json"
								);
								service.putExtra(
									"com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), load, 0)
								);
								PendingIntent playIntent = PendingIntent.getService(
									this,
									requestCode,
									service,
									0
								);
								// The download goes through the bound cache service when
								// available, or else through a DOWNLOAD intent; both paths pass
								// playIntent along for autoplay.
								if (playIntent != null)
								{
									if (this.cacheService != null)
									{
										this.cacheService.startDownload(
											selectedItem.uri, false, true, playIntent
										);
									}
									else
									{
										Intent download = new Intent(
											"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class
										);
										download.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
										download.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
										download.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playIntent);
										this.startService(download);
									}
									getEventPrefix();
									this.getString(R.string.Audio39287_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio39287");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					// Group 12 downloads without playing; live streams and items that are not
					// downloadable are skipped.
					case 12:
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(index);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
							{
								if (this.cacheService != null)
								{
									this.cacheService.download(selectedItem.uri);
								}
								else
								{
									Intent service = new Intent(
										"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
									);
									service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
									service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
									this.startService(service);
								}
							}
						}
						break;

					// Cancelling needs the bound cache service; without it nothing happens.
					case 13:
						if (this.playlist != null && this.cacheService != null)
						{
							AudioItem selectedItem = this.playlist.getItem(index);
							if (selectedItem != null)
							{
								this.cacheService.cancelDownload(selectedItem.uri);
							}
						}
						break;

					// Groups 14 and 15 both play the row.
					case 14:
						this.playTrack(index);
						getEventPrefix();
						this.getString(R.string.Audio39287_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39287");
						break;

					case 15:
						this.playTrack(index);
						getEventPrefix();
						this.getString(R.string.Audio39287_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio39287");
						break;

					// Pause and stop (16, 17) act only when the row is the current track of the
					// playlist the service is playing, so a menu on another row cannot stop
					// unrelated playback.
					case 16:
						if (this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index))
						{
							this.audioService.retryCount = 0;
							this.audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(
								this.audioService.getPauseAction(),
								null,
								this,
								this.audioService.getClass()
							);
							this.startService(pauseIntent);
						}
						break;

					case 17:
						if (this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index))
						{
							this.audioService.retryCount = 0;
							this.audioService.setAutoResume(false);
							Intent stopIntent = new Intent(
								this.audioService.getStopAction(),
								null,
								this,
								this.audioService.getClass()
							);
							this.startService(stopIntent);
						}
						break;

					// Restart: for the row now playing, seek to 0 and reset its saved progress;
					// for any other row only the saved progress is reset, which needs the cache
					// service. The list is redrawn only when one of these happened.
					case 18:
						if (this.audioService != null && this.playlist != null)
						{
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
							{
								this.audioService.retryCount = 0;
								this.audioService.setAutoResume(false);
								this.audioService.seekTo(0);
								if (this.cacheService != null)
								{
									this.cacheService.setProgress2(this.playlist.getUri(index), 0);
								}
								handled = true;
							}
							else if (this.cacheService != null)
							{
								this.cacheService.setProgress2(this.playlist.getUri(index), 0);
								handled = true;
							}

							if (handled)
							{
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					// Deletes the cached copy, directly or through a DELETE intent when the cache
					// service is not bound.
					case 19:
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(index);
							if (selectedItem != null)
							{
								if (this.cacheService != null)
								{
									this.cacheService.deleteCachedFile(selectedItem.uri);
								}
								else
								{
									Intent service = new Intent(
										"com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
									);
									service.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
									this.startService(service);
								}
							}
						}
						break;

					default:
						// Unknown groups go to the base class, the only path in this branch that
						// does not return true.
						return super.onContextItemSelected(item);
				}		// switch
				break;
		}		// switch

		return true;
	}		// onContextItemSelected

	/**
	 * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. The request code and row are parked first; if the permission is missing, a
	 * rationale dialog or the system request follows and onRequestPermissionsResult finishes the
	 * job. With the permission held it calls setAsSound at once and clears the parked values.
	 */
	private void setAsWithPermission(int permissionRequestCode, int index)
	{
		this.pendingType = permissionRequestCode;
		this.pendingPosition = index;

		int writeStoragePermission =
			ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			);
		if (writeStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			))
			{
				String rationale =
					this.getString(R.string.file_save_permission_request);
				// The listener runs after this method has returned, so it reads the request code
				// from pendingType.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Send request.
								ActivityCompat.requestPermissions(
									Audio39287.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio39287.this.pendingType
								);
								return;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancel request.
								Audio39287.this.pendingType = -1;
								Audio39287.this.pendingPosition = -1;
								return;
							}
						}		// switch
					}				// onClick
				};		// OnClickListener
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancel request.
							Audio39287.this.pendingType = -1;
							Audio39287.this.pendingPosition = -1;
						}
					};
				this.showPermissionRationale(rationale, listener, cancelListener);
				return;
			}
			// Simply request the permission.
			ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				permissionRequestCode
			);
			return;
		}

		// We already have the permission.
		switch (permissionRequestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
				this.setAsSound(index, 1);
				break;

			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				this.setAsSound(index, 2);
				break;

			case ALARM_PERMISSION_REQUEST_CODE:
				this.setAsSound(index, 4);
				break;

			default:
				break;
		}		// switch

		this.pendingType = -1;
		this.pendingPosition = -1;
	}					// setAsWithPermission

	/**
	 * Both buttons share one listener that tells them apart by its which argument; dismissing the
	 * dialog in any other way runs cancelListener.
	 */
	private void showPermissionRationale(String rationale,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}				// showPermissionRationale

	/**
	 * Finishes a storage permission request for the row parked in pendingPosition. A cancelled
	 * request delivers empty result arrays, which the length check treats as denied. The parked
	 * values are cleared on every path, including unknown codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
				// If request is granted, continue.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsSound(this.pendingPosition, 1);
				}
				break;

			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				// If request is granted, continue.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsSound(this.pendingPosition, 2);
				}
				break;

			case ALARM_PERMISSION_REQUEST_CODE:
				// If request is granted, continue.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsSound(this.pendingPosition, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}				// switch

		this.pendingType = -1;
		this.pendingPosition = -1;
	}		// onRequestPermissionsResult

	/**
	 * Explains why the app must write system settings and, on OK, opens the system screen for this
	 * package with request code 50, which onActivityResult matches. The code and row are parked
	 * first so the action can be repeated on return.
	 */
	private void requestWriteSettings(int permissionRequestCode, int index)
	{
		this.pendingType = permissionRequestCode;
		this.pendingPosition = index;

		String rationale =
			this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Send the user to the write settings screen.
						final Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
						Audio39287.this.startActivityForResult(intent, 50);
						return;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Cancel request.
						Audio39287.this.pendingType = -1;
						Audio39287.this.pendingPosition = -1;
						return;
					}
				}		// switch
			}				// onClick
		};		// OnClickListener
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// Cancel request.
				Audio39287.this.pendingType = -1;
				Audio39287.this.pendingPosition = -1;
			}
		};
		this.showPermissionRationale(rationale, listener, cancelListener);
	}		// requestWriteSettings

	/**
	 * Below Build.VERSION_CODES.M there is no Settings.System.canWrite check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}		// canWriteSettings

	/**
	 * Called when an info fetch finishes. It clears the task and pending item, then posts to the
	 * main-thread handler: remove progress dialog 3, fill the info fields, reset the scroll and
	 * show dialog 2. The analytics label records whether the item uri differs from
	 * lastInvalidHtml.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
	{
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override public final void run()
				{
					Audio39287.this.removeDialog(3);
					Audio39287.this.fillTrackInfo(item, result);
					Audio39287.this.trackInfoScrollY = 0;
					Audio39287.this.showingTrackInfo = true;
					Audio39287.this.showDialog(2);
					if (Audio39287.this.hasNewTrackInfo(item.uri))
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}		// showTrackInfo

	/**
	 * For example, with lastInvalidHtml holding u, hasNewTrackInfo(u) is false and any other
	 * non-null url gives true; a null url is always false.
	 */
	private boolean hasNewTrackInfo(String webPage7Url)
	{
		// Compare the page with the last invalid one.
		return webPage7Url != null && !webPage7Url.equals(this.lastInvalidHtml);
	}		// hasNewTrackInfo

	/**
	 * Creates the managed dialogs: 2 is the track info dialog, whose view is kept in trackInfoView
	 * for onPrepareDialog, and 3 is an indeterminate progress dialog shown while info is fetched.
	 * Closing dialog 2 either way clears showingTrackInfo; cancelling dialog 3 cancels the task
	 * and removes the dialog so the next showDialog(3) builds a new one.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								Audio39287.this.showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							Audio39287.this.showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case 3:
			{
				ProgressDialog mfProgressDialog = new ProgressDialog(this);
				dialog = mfProgressDialog;
				mfProgressDialog.setMessage(this.getString(R.string.getting_track_info));
				mfProgressDialog.setIndeterminate(true);
				mfProgressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Without a running task, a cancel leaves the pending item and the
							// dialog as they are.
							if (Audio39287.this.trackInfoTask != null)
							{
								Audio39287.this.trackInfoTask.cancel(true);
								Audio39287.this.trackInfoTask = null;
								Audio39287.this.pendingItem = null;
								Audio39287.this.removeDialog(3);
							}		// if
						}			// onCancel
					}
				);
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}		// switch

		return dialog;
	}		// onCreateDialog

	/**
	 * Runs before each showing of a managed dialog. For dialog 2 it copies the info fields into
	 * the view, hiding the heading, underline and text of each empty section. For dialog 3 it
	 * starts the fetch for pendingItem, so showing the progress dialog is what starts the work.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				View heading;
				View underline;
				TextView textView;

				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// The title section always shows, with a placeholder when there is no title.
					if ((this.trackTitle != null) && (this.trackTitle.length() > 0))
					{
						titleText.setText(this.trackTitle);
					}
					else
					{
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, stream details and description follow one pattern: all
				// three views visible with the text when it is non-empty, otherwise all three
				// GONE.
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				underline = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				underline = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				underline = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackYear != null) && (this.trackYear.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				underline = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable so it runs after the
						// pending layout pass, when the ScrollView knows its content height; an
						// earlier scrollTo would be clamped against an unmeasured child.
						final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							scroll.post(
								new Runnable()
								{
									@Override public final void run()
									{
										scroll.scrollTo(0, Audio39287.this.trackInfoScrollY);
									}
								}
							);
						}
						return;
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (underline != null)
					{
						underline.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			// Captured as final so the task callbacks and the error path keep referring to this
			// item even if pendingItem changes.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// Live streams: a new url starts a StreamInfoTask, and a url equal to
				// lastInvalidHtml skips the network and shows the item's own details with empty
				// stream info.
				if (item.type.isLiveStream())
				{
					if (this.hasNewTrackInfo(item.uri))
					{
						this.pendingItem = item;
						final TrackInfoTask.Listener executor = new TrackInfoTask.Listener()
						{
							@Override public void onTrackInfo(ShoutcastInfo result)
							{
								Audio39287.this.showTrackInfo(item, result);
							}		// showTrackInfo
						};
						final StreamInfoTask task = new StreamInfoTask(new Audio39287$16(this, item));
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				this.pendingItem = item;
				final TrackInfoTask.Listener executor = new TrackInfoTask.Listener()
				{
					@Override public void onTrackInfo(ShoutcastInfo result)
					{
						Audio39287.this.showTrackInfo(item, result);
					}
				};
				// Assets are opened as file descriptors, under the playlist folder when it is set:
				// folder audio and uri a.mp3 give audio/a.mp3. openFd throws IOException when the
				// asset is missing or cannot be opened as a descriptor.
				if (item.isAsset())
				{
					final AssetInfoTask task = new AssetInfoTask(new Audio39287$17(this, item));
					this.trackInfoTask = task;
					try
					{
						String fileName = item.uri;
						String sourceFolder = this.playlist != null ? this.playlist.folder : null;
						String path = (sourceFolder != null && !"".equals(sourceFolder))
							? sourceFolder + "/" + fileName
							: fileName;
						task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// On failure both the task and the pending item are cleared, and the
						// dialog removal and toast are posted to the main thread.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						if (this.handler != null)
						{
							this.handler.post(
								new Runnable()
								{
									@Override public final void run()
									{
										Audio39287.this.removeDialog(3);
										Toast.makeText(
											Audio39287.this,
											R.string.unable_to_get_track_info,
											Toast.LENGTH_LONG
										).show();
									}
								}
							);
						}
						return;
					}		// try
				}
				// Any item that is neither a live stream nor an asset is read by a FileInfoTask
				// given its uri.
				final FileInfoTask downloader = new FileInfoTask(new Audio39287$17(this, item));
				this.trackInfoTask = downloader;
				downloader.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after state restore lost it, the progress dialog
			// is removed and a toast says so.
			if (this.handler != null)
			{
				this.handler.post(new Audio39287$19(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}		// onPrepareDialog

	/**
	 * Return from the write settings screen (code 50): if writing is now allowed and a request is
	 * parked, it is replayed through setAsWithPermission, which still checks the storage
	 * permission; otherwise the parked request is dropped. Every code also reaches the base class.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			// After returning from the write settings screen,
			// redo the action if the permission was granted.
			if (this.canWriteSettings())
			{
				if ((this.pendingType != -1) && (this.pendingPosition != -1))
				{
					this.setAsWithPermission(this.pendingType, this.pendingPosition);
				}
			}
			else
			{
				// The app didn't get write permissions, give up.
				this.pendingType = -1;
				this.pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}		// onActivityResult

	/**
	 * True unless TelephonyManager reports PHONE_TYPE_NONE; a null manager counts as having a
	 * phone.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}		// hasCellularPhone

	/**
	 * Starts SetRingtoneService for a row with the item, the playlist folder and the type (1
	 * ringtone, 2 notification, 4 alarm). It shows a toast instead when external storage is not
	 * mounted, the item is a live stream, a ringtone is requested without a phone, or the row or
	 * playlist is missing. Results return to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				AudioItem selectedItem = null;
				if (this.playlist.isValidIndex(index))
				{
					selectedItem = this.playlist.getItem(index);
				}
				if (selectedItem != null)
				{
					boolean live = selectedItem.type.isLiveStream();
					if (live)
					{
						String name = this.getTypeName(ringtoneType);
						Toast.makeText(
							this,
							this.getString(
								R.string.unable_to_set_live_stream,
								name
							),
							Toast.LENGTH_LONG
						).show();
					}
					else if (!this.hasCellularPhone() && (ringtoneType == 1))
					{
						// Cannot set a ringtone without a telephone.
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
					else
					{
						Intent setIntent = new Intent(this, SetRingtoneService.class);

						setIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						this.startService(setIntent);
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			String typeName = this.getTypeName(ringtoneType);
			Toast.makeText(
				this,
				this.getString(
					R.string.unable_to_set_no_external_storage,
					typeName
				),
				Toast.LENGTH_LONG
			).show();
		}
	}		// setAsSound

	/**
	 * Readable name for a ringtone type; 1, 2 and 4 are the only values this class passes, and any
	 * other value throws IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType)
	{
		String result;
		switch (ringtoneType)
		{
			case 1:
				result = this.getString(R.string.ringtone);
				break;

			case 2:
				result = this.getString(R.string.notification_sound);
				break;

			case 4:
				result = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}		// switch

		return result;
	}		// getTypeName

	/**
	 * Builds the share line for one item, formatted into listening_to. With a title, the non-empty
	 * album, artist and year are appended in parentheses, comma-separated and in that order, and a
	 * remote item then gets a space and its uri: title T, artist R and year Y with no album give
	 * "T (R, Y)". Without a title the uri is used alone.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					nowPlaying = title;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				nowPlaying = item.uri;
			}
		}
		return this.getString(R.string.listening_to, nowPlaying);
	}		// getNowPlayingText

	/**
	 * Control bar clicks. Play hands the playlist to the service and asks it to play the
	 * playlist's current index, 0 without a playlist. Previous and next go to the service only
	 * when it plays this playlist; otherwise they move the local current index and redraw. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}
		final int id = view.getId();
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.retryCount = 0;
				Intent serviceIntent = new Intent(
					this.audioService.getPlayAction(),
					null,
					this,
					this.audioService.getClass()
				);
				int index = 0;
				if (this.playlist != null)
				{
					index = this.playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
				serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				this.startService(serviceIntent);
				getEventPrefix();
				this.getString(R.string.Audio39287_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39287");
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent serviceIntent = new Intent(
					this.audioService.getPauseAction(),
					null,
					this,
					this.audioService.getClass()
				);
				this.startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent serviceIntent = new Intent(
					this.audioService.getStopAction(),
					null,
					this,
					this.audioService.getClass()
				);
				this.startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// isCurrentPlaylistPlaying returning true also means audioService is non-null here.
			if (this.isCurrentPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(
					this.audioService.getPreviousAction(),
					null,
					this,
					this.audioService.getClass()
				);
				this.startService(serviceIntent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
			if (this.isCurrentPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(
					this.audioService.getNextAction(),
					null,
					this,
					this.audioService.getClass()
				);
				this.startService(serviceIntent);
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
			Playlist.ShuffleMode pm = this.getShuffleMode();
			if (pm == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode rm = this.getRepeatMode();
			switch (rm)
			{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}		// switch
		}
	}			// onClick

	/**
	 * Expands the refresh item's action view as progress when the menu exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
			return;
		}
		// Show the progress once the menu has been created.
		this.startProgressWhenReady = true;
	}				// showRefreshAction

	/**
	 * Collapses the progress view if present and cancels any deferred show.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again, since onStop cleared it, and syncs the controls with the
	 * service. Only when the service plays this playlist is the bar enabled, sized to the duration
	 * and positioned, with the poll started while playing. Otherwise everything resets to 0:00
	 * with the no_track title, the blink stopped and the list redrawn.
	 */
	private void updateControls()
	{
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isCurrentPlaylistPlaying())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is taken from the service when the view was dropped by onStop or
					// playTrack, when no text was ever set, or when the placeholder is showing;
					// other text already set is kept.
					if ((this.titleView == null) || (this.statusText == null) ||
						this.statusText.equals(this.getString(R.string.no_track))
					)
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1)
					{
						this.setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTime("0:00");
					}
					// The poll starts only while playing; POSITION_CHANGED broadcasts also move
					// the bar.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (
							fromUser &&
							(Audio39287.this.audioService != null)
						)
						{
							if (Audio39287.this.isCurrentPlaylistPlaying())
							{
								Audio39287.this.audioService.seekTo(progress);
							}
							Audio39287.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override public final void onStopTrackingTouch(SeekBar seekBar) {}
				});		// setOnSeekBarChangeListener

				this.updatePlayButtons(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopTitleBlink();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}			// if
	}	// updateControls

	/**
	 * Asks the manager to load the saved playlist file with a maximum cache age; callers pass one
	 * day or 0. Results come back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxCacheAgeMS)
	{
		Intent intent = new Intent(
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.action.LOAD",
			null,
			this,
			Audio39287_PlaylistManager.class
		);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39287_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMS);

		this.startService(intent);
	}			// loadPlaylist

	/**
	 * Publishes this.playlist as the manager's current playlist before starting it, so the SAVE
	 * intent, which carries only the file name, saves this list.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.action.SAVE",
			null,
			this,
			Audio39287_PlaylistManager.class
		);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39287_playlist.json");

		Audio39287_PlaylistManager.setCurrentPlaylist(this.playlist);

		this.startService(intent);
	}		// savePlaylist

	/**
	 * Shows exactly one of play and pause. Pause appears only when toggle is true and the service
	 * plays this playlist; a Playing state while the service holds another list still shows play.
	 */
	private void updatePlayButtons(boolean toggle)
	{
		boolean show1 = toggle && this.isCurrentPlaylistPlaying();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (!show1)
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.playButton.setVisibility(View.GONE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (!show1)
			{
				this.pauseButton.setVisibility(View.GONE);
			}
			else
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}			// updatePlayButtons

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint; SHUFFLE
	 * keeps the drawable and only switches to the accent tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode pm)
	{
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (pm)
			{
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;

				case SHUFFLE:
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;

				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}		// updateShuffleIcon

	/**
	 * ONE_TRACK swaps to the repeat-one drawable. Each setColorFilter call replaces the view's
	 * previous filter, so ALL_TRACKS ends with the accent SRC_IN tint like ONE_TRACK.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode rm)
	{
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (rm)
			{
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;

				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;

				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;

				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}		// updateRepeatIcon

	/**
	 * Null or empty text is ignored, which lets callers pass null to stay silent.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.statusToast == null)
			{
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null)
			{
				this.statusToast.setText(text);
				this.statusToast.show();
			}
		}
	}		// showToast

	/**
	 * View lookups here and in the two setters below are cached in fields and retried while the
	 * view is missing.
	 */
	private void setTotalTime(String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * The text goes into statusText even without a view, so it survives for onSaveInstanceState
	 * and the no_track comparisons.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;

		if (this.titleView == null)
		{
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null)
		{
			this.titleView.setText(text);
		}
	}		// setTrackTitle

	/**
	 * Does nothing until setCurrentTime has found the time view.
	 */
	private void stopTitleBlink()
	{
		if (this.titleBlinker != null && this.currentTimeView != null)
		{
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}		// stopTitleBlink

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFile(String filename)
	{
		return this.cacheService != null && filename != null && filename.length() > 0
			&& new File(this.cacheService.getFilePath(filename)).exists();
	}		// isCachedFile

	private void fillTrackInfo(AudioItem item, ShoutcastInfo result)
	{
		// ShoutcastInfo.empty() is compared by reference and means no stream data. Artist, album
		// and year are cleared (a file's tags come through Audio39287$17), and the description
		// comes from the item.
		if (result != null && result != ShoutcastInfo.empty())
		{
			// With a song title, the track title is the item title, a blank line, then the song
			// title. The stream details are five lines: online for a non-zero status or offline,
			// current and unique listeners, peak, maximum and bitrate.
			String eol = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				this.trackTitle = item.title + eol + eol + result.getSongTitle();
			}
			else
			{
				this.trackTitle = item.title;
			}
			this.trackShoutcast = new StringBuilder()
				.append(this.getString((result.status != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(eol)
				.append(this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(eol)
				.append(this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners))).append(eol)
				.append(this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners))).append(eol)
				.append(this.getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate))).toString();
		}
		else
		{
			this.trackTitle = item.title;
			this.trackShoutcast = "";
		}
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}		// fillTrackInfo

	/**
	 * Sets the bar and label back to zero, looking the bar up again if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}		// resetSeekBar

	private void startTitleBlink()
	{
		if (this.titleBlinker != null)
		{
			this.titleBlinker.start();
		}
	}		// startTitleBlink

	// Hands the new playlist to the service, keeping the track it is playing current.
	private void syncServicePlaylist(Playlist newList)
	{
		// Both receivers store newList in this.playlist before calling, so matches compares the
		// service list with the new one. When they differ and the service is on the same playlist,
		// the service's current item is carried over: its own index if it still points at that
		// item, else a search in newList by item and then by uri. A service on another playlist
		// returns early; a service without a list gets newList directly.
		if (this.audioService != null && newList != null)
		{
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.sync();
				if (!serviceList.matches(this.playlist))
				{
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newList.indexOf(currentItem);
							if (index == -1)
							{
								index = newList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				newList.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newList);
			this.audioService.retryCount = 0;
		}
	}		// syncServicePlaylist

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void updateModeIcons()
	{
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}		// updateModeIcons

	@Override protected final String getActivityType()
	{
		return "Audio";
	}

	@Override protected void onUserLeaveHint()
	{
	}			// onUserLeaveHint

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
			}
		}		// onReceive
	}			// SetRingtoneReceiver

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the local one, takes
	 * the stored shuffle and repeat modes, is synced to the service and shown; a failed load
	 * starts an expansion; an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Adopt the loaded playlist in the service if it was playing this one.
				boolean adopt = true;
				// adopt is decided before this.playlist is replaced, so it compares the service
				// with the old local list: true when the service has no playlist or holds this
				// one, false without a service or when it holds another.
				if (Audio39287.this.audioService == null
					|| Audio39287.this.audioService.getPlaylist() != null
					&& !Audio39287.this.audioService.getPlaylist().isSamePlaylist(Audio39287.this.playlist))
				{
					adopt = false;
				}
				// Modes are read before the swap so the new list keeps the stored choices.
				Playlist.RepeatMode repeatMode = Audio39287.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio39287.this.getShuffleMode();
				Playlist currentPlaylist = Audio39287_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio39287.this.playlist = currentPlaylist;
					// Update the playlist with the current shuffle and repeat modes.
					Audio39287.this.playlist.repeatMode = repeatMode;
					Audio39287.this.playlist.shuffleMode = shuffleMode;
					Audio39287.this.syncServicePlaylist(Audio39287.this.playlist);
					Audio39287.this.updateAdapter();
					Audio39287.this.updateModeIcons();
					// A loaded list is saved again here; after an expansion the manager saves it
					// itself.
					Audio39287.this.savePlaylist();
					// adopt can hand the list to the service even when syncServicePlaylist
					// returned early without doing so.
					if (adopt)
					{
						Audio39287.this.audioService.setPlaylist(Audio39287.this.playlist);
						Audio39287.this.audioService.retryCount = 0;
					}
					Audio39287.this.updateControls();
					if (Audio39287.this.audioService != null
						&& Audio39287.this.isCurrentPlaylistPlaying()
						&& Audio39287.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Audio39287.this.startTitleBlink();
					}
				}
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist.
				Audio39287.this.expandPlaylist();
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean adopt = true;
				if (Audio39287.this.audioService == null
					|| Audio39287.this.audioService.getPlaylist() != null
					&& !Audio39287.this.audioService.getPlaylist().isSamePlaylist(Audio39287.this.playlist))
				{
					adopt = false;
				}
				Playlist.RepeatMode repeatMode = Audio39287.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio39287.this.getShuffleMode();
				Playlist currentPlaylist = Audio39287_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					Audio39287.this.playlist = currentPlaylist;
					// Update the playlist with the current shuffle and repeat modes.
					Audio39287.this.playlist.repeatMode = repeatMode;
					Audio39287.this.playlist.shuffleMode = shuffleMode;
					Audio39287.this.syncServicePlaylist(Audio39287.this.playlist);
					Audio39287.this.updateAdapter();
					Audio39287.this.updateModeIcons();
					if (adopt)
					{
						Audio39287.this.audioService.setPlaylist(Audio39287.this.playlist);
						Audio39287.this.audioService.retryCount = 0;
					}
				}

				Audio39287.this.hideRefreshAction();
				return;
			}
			// Only ERROR reaches this branch; PLAYLIST_SAVED and other actions end without work.
			// ERROR_EXPANDING hides the progress, while load and save errors leave the UI
			// unchanged.
			if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dalvitix.dev9.englishaudiobiblekjv.Audio39287.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							Audio39287.this.hideRefreshAction();
							break;

						default:
							break;
					}		// switch
				}		// if
			}		// if
		}		// onReceive
	}		// PlaylistManagerReceiver class

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}		// AudioCacheServiceReceiver

	/**
	 * Mirrors service broadcasts in the UI, but only while the service plays this activity's
	 * playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Audio39287.this.isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button with the bar at zero; Stopped
				// resets the bar, shows play and blanks a real title; Playing refreshes all
				// controls, which starts the poll; Paused shows play and blinks the time. The list
				// is redrawn after every state change so row states follow.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (Audio39287.this.audioService != null)
						{
							Audio39287.this.setTrackTitle(Audio39287.this.audioService.getNowPlayingText());
						}
						Audio39287.this.updatePlayButtons(true);
						Audio39287.this.stopTitleBlink();
						if (Audio39287.this.seekBar != null)
						{
							Audio39287.this.seekBar.setProgress(0);
						}
						Audio39287.this.setCurrentTime("0:00");
						break;

					case Stopped:
						Audio39287.this.resetSeekBar();
						Audio39287.this.updatePlayButtons(false);
						Audio39287.this.stopTitleBlink();
						// The no_track placeholder stays; any other title is blanked.
						if (Audio39287.this.statusText != null
							&& !Audio39287.this.statusText.equals(Audio39287.this.getString(R.string.no_track)))
						{
							Audio39287.this.setTrackTitle("");
						}
						break;

					case Playing:
						Audio39287.this.updateControls();
						Audio39287.this.updatePlayButtons(true);
						Audio39287.this.stopTitleBlink();
						break;

					case Paused:
						Audio39287.this.updatePlayButtons(false);
						Audio39287.this.startTitleBlink();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio39287.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio39287.this.seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					Audio39287.this.seekBar.setProgress(position);
					Audio39287.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; non-empty text arriving while the
				// service is stopped blanks the title instead, unless it already shows the
				// placeholder.
				if (text != null && text.length() != 0)
				{
					if (Audio39287.this.audioService != null
						&& Audio39287.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Audio39287.this.statusText != null
						&& !Audio39287.this.statusText.equals(Audio39287.this.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = Audio39287.this.getString(R.string.no_track);
				}
				Audio39287.this.setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED needs no work here; for ERROR the message replaces the title when
			// present.
			if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (message != null)
				{
					Audio39287.this.setTrackTitle(message);
				}
			}
		}		// onReceive
	}		// AudioServiceReceiver

	/**
	 * Background pass that reconciles each item's cache record with the files on disk and, when
	 * the service is bound, with playback. The activity field must be set before execute. onStop
	 * cancels the task, the loops check isCancelled per item, and onPostExecute redraws the list
	 * only if a record changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio39287 activity;

		@Override protected final void onPostExecute(Object arg)
		{
			// The Boolean returned by doInBackground is unboxed in the check below.
			Boolean modified = (Boolean) arg;
			if (!this.isCancelled() && modified && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final Object doInBackground(Object[] args)
		{
			boolean modified = false;

			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				boolean cacheOn = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null)
				{
					boolean current = this.activity.playlist.isSamePlaylist(
						this.activity.audioService.getPlaylist()
					);
					// Only when the service plays this playlist does its current item count;
					// otherwise AudioItem.empty() is compared, and current is false for every
					// item.
					AudioItem playingItem = current ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = this.activity.playlist.size();
					for (int count = 0; count < length && !this.isCancelled(); count += 1)
					{
						AudioItem item = this.activity.playlist.getItem(count);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrent = item.isSameAs(playingItem);
							if (this.activity.cacheService.isTracked(key))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
								// A record flagged as cached loses the flag when caching is off or
								// its file is gone. A DOWNLOADED record without the flag gains it
								// when caching is on and the file exists, and drops to NONE
								// otherwise.
								if (cacheItem.cached)
								{
									if (!(cacheOn && this.activity.isCachedFile(cacheItem.fileName)))
									{
										this.activity.cacheService.setFlag(key, false);
										modified = true;
									}		// if
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheOn && this.activity.isCachedFile(cacheItem.fileName))
									{
										this.activity.cacheService.setFlag(key, true);
									}
									else
									{
										this.activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								// QUEUED items are downloaded when auto download is on; a PLAYING
								// or STREAMING record for anything but the service's current item
								// becomes STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if (queueEnabled && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.cacheService.download(item.uri);
									}		// if
								}
								else if (
									(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& !(current && isCurrent)
								)
								{
									this.activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									modified = true;
								}			// if
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state, such as stopped, it is skipped
							// without marking the list modified.
							if (current && isCurrent)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}		// if
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}
									this.activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								}
								modified = true;
							}				// if
						}					// if
					}						// for
				}
				else
				{
					// Without a bound audio service only the file checks run: a cached record
					// whose file exists with caching on is skipped, one whose file is gone loses
					// its flag, and records in states other than DOWNLOADED are left alone.
					int max = this.activity.playlist.size();
					for (int count = 0; count < max && !this.isCancelled(); count += 1)
					{
						AudioItem item = this.activity.playlist.getItem(count);
						if (item != null)
						{
							String key = item.uri;
							if (this.activity.cacheService.isTracked(key))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
								if (cacheItem.cached)
								{
									if (cacheOn && this.activity.isCachedFile(cacheItem.fileName))
									{
										continue;
									}
									this.activity.cacheService.setFlag(key, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheOn && this.activity.isCachedFile(cacheItem.fileName))
									{
										this.activity.cacheService.setFlag(key, true);
									}
									else
									{
										this.activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}		// if
						}			// if
					}				// for
				}
			}

			return modified;
		}

		@Override protected final void onCancelled()
		{
		}
	}
}			// class
