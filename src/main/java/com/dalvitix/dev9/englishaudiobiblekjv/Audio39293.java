/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. The seek bar, time labels, title and play/pause buttons follow the service through
 * local broadcasts and a once-a-second poller. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by Audio39293_PlaylistManager;
 * those results arrive in PlaylistManagerReceiver and are merged into the service's playlist. The
 * service binding and all receivers are set up in onStart and released in onStop. Shuffle and
 * repeat modes persist in shared preferences, and row context menus set sounds after permission
 * checks, share tracks, show track info and manage cached downloads.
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
import java.util.Map;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why PlaylistAdapter is constructed with this three times.
 */
public class Audio39293 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance of the activity consults the same helper; isHelperEnabled asks it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	private int accentColor;
	private String statusText;
	/**
	 * Taken from the binder's service reference when the connection completes and cleared in
	 * onDestroy. Binding is asynchronous, so nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set only while the cache service connection is up; when it is null, cache actions fall back
	 * to starting AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; written to the saved state only while the dialog is
	 * showing and reapplied by a posted scrollTo once the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * These track info texts feed the info dialog (id 2). populateTrackInfo fills them,
	 * onPrepareDialog reads them, and they survive recreation through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
	 * reads it to start the fetch, and a non-null value restored in onCreate makes the first
	 * playlist load pass 0 instead of one day as the maximum age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL compared by isNewInfoHtml to choose between a fresh stream query and showing info
	 * without statistics; volatile, so a write made on one thread is seen by reads on another.
	 */
	volatile String lastInfoHtml;
	private boolean playlistExpandable;
	private boolean resumePending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshing;
	/**
	 * Whether the refresh menu item is kept at all; it is set true only on the paths where the
	 * playlist is expandable.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataLoader cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index handed to ListNames.getName to build a share text when neither the service nor the
	 * playlist yields one.
	 */
	int currentTrackIndex = -1;
	/**
	 * These two remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a
	 * permission flow is for, across the system dialog or the settings screen; -1 means no flow is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the main controls and time labels; replaced by the toolbar theme's primary color or
	 * by the color given to applyColors.
	 */
	private int accentColorValue = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; derived from the accent by
	 * applyToolbarColors.
	 */
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while one is pending; both binding flags are
	 * cleared together in onStop.
	 */
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the row context menu: with these values only track info and share are
	 * offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blinking time display, flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is played once when the
	 * service and the playlist are both available, then reset to -1 so it fires only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback: caches the service, redraws the controls, then reconciles the activity's
	 * playlist with the one the service holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused session of this same playlist gets the blinking time display, as after a
			// Paused broadcast.
			if (audioService != null && isPlaylistActive() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				// If the service already holds an equivalent non-empty playlist, that object is
				// adopted so activity, adapter and service share one instance with the service's
				// current index; an empty or absent service playlist is replaced by the
				// activity's. A different non-empty playlist in the service is left in place.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// Auto-play from the intent takes priority over a pending resume; each is cleared
				// once used.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				}
				else
				if (resumePending) {
					playTrackAt(0);
					resumePending = false;
				}
			}
			// Indicators reflect the stored preferences rather than the service, since
			// getShuffleMode and getRepeatMode read preferences first.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the cache service at a common cache file name, then hands it this activity's
			// own cache file name to merge into it and delete.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio39293_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	// Toggles the current time view on each tick
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Applies the current phase, then flips it, so successive ticks alternate visible and
			// invisible.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet, so the label shows zero instead of
					// a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself only while playing, so the loop ends on pause or stop;
					// refreshPlaybackUi starts it again when a Playing state arrives.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	public Audio39293() {}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39293_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Wires the controls before restoring saved state, since setTrackTitle looks up the title
	 * view; then either asks the playlist manager for the playlist or builds it at once, and
	 * finally records rotation and applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39293_activity_title);

        // The stub is replaced by the music_controls layout; setInflatedId(View.NO_ID) leaves the
        // inflated root with its own id from that layout, which applyColors later looks up.
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View musicControls = viewStub.inflate();
			if (musicControls == null)
				viewStub.setVisibility(View.GONE);
		}

		// Buttons are cached in fields because updatePlayButtons toggles their visibility on every
		// state change.
		if (playButton == null)
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

        // Local copy of the restored flag; it is used below to choose the maximum age for the
        // first playlist load.
        boolean showingTrackInfo = false;

		boolean deferRefresh = false;
		// Keys here must match those written in onSaveInstanceState; a missing key yields null,
		// false or the given default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				deferRefresh = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
                setTrackTitle(statusText);
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack; after recreation the intent still carries the
		// extra, so reading it again would replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;

		// When the manager is idle, expandability is decided afresh and the playlist is requested
		// or built; while the manager is still loading or expanding, its broadcast will deliver
		// the playlist, so only flags and the spinner are set here.
		if (!Audio39293_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio39293_track_types,
					R.array.Audio39293_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Playlist is to be loaded first in order to have it in Audio39293_PlaylistManager
				// when we expand.
				// Refresh if saved copy is older than one day
				long daysOld = (deferRefresh || showingTrackInfo) ? 0L : 86400000L;
				loadPlaylist(daysOld);
			}
			else {
				// Non-expandable playlists come straight from the resource arrays, with modes from
				// preferences, so they exist before the service connects and the adapter can be
				// built at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39293/playlist_341749_214224_39293";
				builder = builder.addTracks(this, R.array.Audio39293_track_files,
						R.array.Audio39293_track_titles,
						R.array.Audio39293_track_descriptions,
						R.array.Audio39293_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Otherwise the restored value is kept
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio39293_track_types,
						R.array.Audio39293_track_files);
				needsRefresh = playlistExpandable;
			}
			// Shows the spinner, or records in refreshing that it is wanted if the menu is not
			// built yet.
			if (Audio39293_PlaylistManager.isExpanding(this))
				startRefreshing();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
	}

    /**
     * -1 selects the toolbar theme's primary color, any other value is used as given; with -1 and
     * no toolbar theme, the previous accent stays. The secondary tint is derived from the accent
     * by ThemeUtils when a toolbar theme exists, else equals it. Main controls and labels get the
     * accent; shuffle and repeat get the secondary tint.
     */
    private void applyToolbarColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                accentColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else {
            accentColorValue = backgroundColor;
        }

        secondaryColor = accentColorValue;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColorValue);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(accentColorValue);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColorValue);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(accentColorValue);
    }

    @Override
    protected final void applyColors(int baseColor, int backgroundColor) {
        // -1 leaves the control bar background and accentColor unchanged and only reapplies the
        // toolbar-derived tints.
        if (baseColor != -1) {
            accentColor = baseColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(accentColor);
        }

        applyToolbarColors(backgroundColor);
    }

    private static String getEventPrefix() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
	protected void onStart() {
		super.onStart();

        // Read each start so a preference change made elsewhere is seen on return.
        playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 reach
		// it through the bind intent.
		if (!serviceBound && !serviceBinding) {
				serviceBinding = true;
				Intent i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
                i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
		// this app process reach them. Each is created once per start/stop cycle and set to null
		// in onStop, which lets the null checks here prevent double registration.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Draws the disabled state at once; the connection callback redraws once the service is
		// bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Pick up playlist manager results missed while the receiver
		// was unregistered in onStop().
		if (playlistExpandable) {
			// Runs only for expandable playlists, whose manager may have finished while the
			// activity was stopped.
			AdManager.refresh();
			PlaylistStatus status = Audio39293_PlaylistManager.getStatus(this);
			// An EXPANDED status sends another expand request; a SAVED status reloads the saved
			// file with the one-day limit.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED) {
				// Refresh if saved copy is older than one day
				loadPlaylist(86400000L);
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

		// Stores the scroll position and playback index so refreshPlaylistAdapter can restore the
		// scroll later.
		saveListPosition();

        configChanging = false;
	}

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	protected void onStop() {
		super.onStop();

		// The playlist is written back unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio39293_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both binding flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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

		// Clearing these forces fresh lookups; refreshPlaybackUi uses titleView == null as a sign
		// that the title must be rewritten from the service.
		titleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// Cancels an info fetch still in flight and stops the blinker before the activity goes
		// away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is left out and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True only when the service holds the same playlist as this activity; controls act on the
	 * service only then, so playback of another playlist is not shown here.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Looks the seek bar up on each call because onStop clears the field. With an active playlist
	 * it mirrors duration, position, title and play state and installs the seek listener;
	 * otherwise it resets everything to a placeholder state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Must call setMax() before setProgress() or else
					// setProgress() sets it to zero!
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view reference was dropped, nothing was
					// shown yet, or the no-track placeholder is shown, so a message set by an
					// ERROR broadcast is kept.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
					setTotalTimeText(formatTime(total));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only while the service is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is active; programmatic
				// setProgress calls pass fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTimeText(formatTime(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				// No service or another playlist: controls reset, blinking stops with the time
				// visible, and the list is redrawn against the new state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Sends an EXPAND request. A playlist built without tracks, carrying path, modes and owner, is
     * handed to the manager through setCurrentPlaylist, and the intent names the resource arrays
     * to expand from and the file to save to afterwards. The result comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio39293_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39293/playlist_341749_214224_39293";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio39293_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio39293_track_files);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio39293_track_titles);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio39293_track_descriptions);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio39293_track_types);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
				"Audio39293_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshing();
	}

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
     * index, then handles a pending auto-play or resume when the service is available.
     */
    private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio39293);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int firstListIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstListIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts playback only if the service is stopped, or is paused while holding a
				// different playlist; a paused session of this same playlist is left for the user
				// to resume. Either way autoPlayTrack is consumed.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !newPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			if (resumePending) {
				boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !newPlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				// Nothing pending, so the method ends without touching resumePending.
				return;
			}
			resumePending = false;
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

            getEventPrefix();
            getString(R.string.Audio39293_activity_title);
        com.dalvitix.dev9.englishaudiobiblekjv.Analytics.trackEvent("Audio", "Play", "Audio39293");
    }

	/**
	 * Moves the activity playlist to the index, hands it to the service and sends the service's
	 * play action with that index. The adapter item is fetched only to confirm the row exists;
	 * with no service nothing is sent.
	 */
	private void playTrackAt (int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
				startService(intent);

				// Dropping titleView makes refreshPlaybackUi write the new track's title.
				titleView = null;
				// A service reference without an active binding is rebound with the same intent;
				// otherwise the controls redraw at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
                }
			}
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes, separate from getPreferences,
	 * which is per activity and holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, stores the enum
	 * name under REPEAT_MODE with a synchronous commit, then shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = (repeatMode);
		updateRepeatButton(repeatMode);

		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}


	/**
	 * The activity playlist is reshuffled when shuffle turns on. The service's playlist is
	 * reshuffled too unless it already has the same order as the activity's, so a shared or
	 * matching list is not reshuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = (shuffleMode);
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// This local shadows the field; the activity's playlist is reached as this.playlist below.
		Playlist playlist = null;
		if (audioService != null)
			playlist = audioService.getPlaylist();
		if (playlist != null) {
			playlist.shuffleMode = (shuffleMode);
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)
					playlist.shuffle();
			}
		}
		updateShuffleButton(shuffleMode);

		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}


	/**
	 * REPEAT_MODE defaults to OFF, so the mode is set whenever a preferences object exists; the
	 * fallbacks to the playlist or the service run only if getAudioPreferences returned null.
	 * valueOf throws IllegalArgumentException for a stored name that is no RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			String name = pref.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else
			if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}


	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			String name = pref.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
			if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}


	/**
	 * Saves the first fully visible row (0 when none is) under listIndex in this activity's
	 * preferences, together with the playlist's playback state name and current index;
	 * refreshPlaylistAdapter reads listIndex back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastPosition == RecyclerView.NO_POSITION)
				lastPosition = 0;

			SharedPreferences pref = getPreferences(Audio39293.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item exists only when needsRefresh is set. Keeping a reference lets
		// startRefreshing expand its action view, and a spinner requested before the menu existed
		// is shown now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
				startRefreshing();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.createOptionsMenu(inflater, menu);
    }


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, so the checked submenu entries always reflect the stored
		// modes.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleModeMenu = menuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatModeMenu = menuItem.getSubMenu();
			if (repeatModeMenu != null) {
				// Starts at OFF so an unexpected mode still checks a valid entry.
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(menuItemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			{
				// Always answers with a toast, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		break;
		case R.id.repeat_mode_off:
			// Repeat entries count as handled only with a playlist; otherwise the item goes on to
			// super.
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
		case R.id.shuffle_mode_off:
			// handled stays false for the shuffle entries, so the item is also passed to super
			// after the mode changes.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.share:
			{
				// Text comes first from the service's now-playing title, with the URI appended for
				// remote items; then from the activity playlist's current item; finally from
				// ListNames with currentTrackIndex. Example: title T on a remote item with URI U
				// gives the listening_to text for T, a space, then U.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							ListNames.getName(this, currentTrackIndex));
				}
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
				handled = true;
			}
		break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		break;
		case R.id.refresh:
			{
				// The scroll position is saved before the expand, since the list is rebuilt when
				// PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio39293_activity_title);
                com.dalvitix.dev9.englishaudiobiblekjv.Analytics.trackEvent("Audio", "Refresh", "Audio39293");
                com.dalvitix.dev9.englishaudiobiblekjv.Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
			}
		break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group id encodes the action and item id carries the row position, which
		// onContextItemSelected decodes. With the default feature switches, only group 6 (track
		// info, when the item exists) and group 4 (share) are added.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneAvailable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; -1 is passed straight to super.
		int position = menuItem.getItemId();

		if (position == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
		case 1:
			// Set as Ringtone
			if (ringtoneEnabled) {
				// Settings write access is checked first; storage permission follows either right
				// away or after the user returns from the settings screen, in onActivityResult.
				if (canWriteSettings())
					requestStoragePermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			break;
		case 2:
			// Set as Notification Sound
			if (notificationEnabled) {
				if (canWriteSettings())
					requestStoragePermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			break;
		case 3:
			// Set as Alarm Sound
			if (alarmEnabled) {
				if (canWriteSettings())
					requestStoragePermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			break;
		case 4:
			// Share
			if (shareEnabled) {
				// Shares the same text getNowPlayingText builds, falling back to the ListNames
				// name when it is empty.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String text = getNowPlayingText(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									ListNames.getName(this, currentTrackIndex));
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(intent);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 6:
			// Track info
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						// Stores the item and opens the progress dialog; onPrepareDialog for id 3
						// starts the fetch.
						pendingItem = item;
						showDialog(3);
					}
				}
			}
			break;
		case 11:
			// Play now, caching the file first
			{
				// Downloads the track and plays it when done. A PendingIntent to the service's
				// PLAY action, carrying index, playlist id, manager prefix, title and a nested
				// PendingIntent that reloads the saved playlist, goes to the cache service
				// directly if bound, or through a DOWNLOAD intent.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// With flags 0, a PendingIntent matching an existing one in action and
						// request code would be returned with its old extras, so fresh ids make
						// each one carry this track's values.
						int intentId = IdGenerator.next();
						Playlist playlist2 = playlist;
						String filename = item.title;
						Intent plIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null,
								this, AudioService.class);
						plIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
						plIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
						if (playlist2 != null) {
							plIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist2.id);
						}
						plIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
								Audio39293_PlaylistManager.getActionPrefix());
						if (filename != null && !filename.isEmpty()) {
							plIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", filename);
						}
						Intent loadIntent =
							Audio39293_PlaylistManager.createLoadIntent(this,
									"Audio39293_playlist.json");
						plIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent, 0));
						PendingIntent intent = PendingIntent.getService(this,
								intentId, plIntent, 0);
						if (intent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, intent);
							}
							else {
								Intent cIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
								cIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
								cIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", intent);
								startService(cIntent);
							}

                            getEventPrefix();
                            getString(R.string.Audio39293_activity_title);
                            com.dalvitix.dev9.englishaudiobiblekjv.Analytics.trackEvent("Audio", "Play", "Audio39293");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case 12:
			// Download
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						}
						else {
							Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
							intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13:
			// Cancel download
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			}
			break;
		case 14:
			playTrackAt(position);

			{
				getEventPrefix();
				getString(R.string.Audio39293_activity_title);
				com.dalvitix.dev9.englishaudiobiblekjv.Analytics.trackEvent("Audio", "Play", "Audio39293");
			}
			break;
		case 15:
			playTrackAt(position);

            {
                getEventPrefix();
                getString(R.string.Audio39293_activity_title);
                com.dalvitix.dev9.englishaudiobiblekjv.Analytics.trackEvent("Audio", "Play", "Audio39293");
            }
            break;
        case 16:
			// Pause, if this is the current track
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case 17:
			// Stop, if this is the current track
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case 18:
			// Reset to start
			if (audioService != null && playlist != null) {
				boolean updateNeeded = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					updateNeeded = true;
				}
				else
				if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					updateNeeded = true;
				}

				if (updateNeeded) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete cached file
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
					}
					else {
						Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}


	// Requests WRITE_EXTERNAL_STORAGE permission, or sets the sound
	// right away if it is already granted
	private void requestStoragePermission(int requestCode, int position) {
		// The pair is stored first, because the rationale dialog and the system permission
		// callback return later and read it back.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, so
										// onRequestPermissionsResult sees the same code the flow
										// began with.
										ActivityCompat.requestPermissions(Audio39293.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission already held: the sound is set at once and the pending pair cleared.
			switch (requestCode) {
			case 1:
				setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAudioAs(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener that switches on which; dismissing the dialog without a
	 * button goes to cancelListener.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// The position comes from the stored pendingTrackIndex; grantResults can be empty when the
		// request is interrupted, hence the length check. The pending pair is cleared whatever the
		// outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// -------------------------------------------------------------
	// ------- Methods for write-settings permission ---------------
	// -------------------------------------------------------------

	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult continues to the storage check when access was granted.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.dalvitix.dev9.englishaudiobiblekjv"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}


	private boolean canWriteSettings() {
		// Before Android M there is no per-app write-settings grant, so access counts as granted.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
	}

	// -------------------------------------------------------------
	// ------- Methods for track info ------------------------------
	// -------------------------------------------------------------

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					populateTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewInfoHtml(item.uri))
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					else
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Example: a live item titled A with a song title B gets A, two line separators, then B; the
	 * statistics block reads online when status is non-zero. Artist, album and year are always
	 * cleared.
	 */
	private void populateTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// Stream statistics are added only for real results. ShoutcastInfo.empty() marks "no data".
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(getString(shoutcastInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.currentListeners),
							Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(shoutcastInfo.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewInfoHtml(String url) {
		// A null URL never counts as new.
		return (url != null && !url.equals(lastInfoHtml));
	}

	/**
	 * Managed dialogs: the framework creates each id once and reuses it, which is why
	 * removeDialog(3) is used to discard the progress dialog so the next showDialog(3) builds it
	 * afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		// Track Info
		case 2:
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog also cancels the fetch and clears the pending
					// item, so a late result has nothing to show.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleTextView.setText(trackInfoTitle);
					else
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the new text is laid out;
							// scrolling at once would use the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams with a URL other than lastInfoHtml are queried by a StreamInfoTask;
				// a repeated URL is shown at once without statistics.
				if (item.type.isLiveStream()) {
					String url = item.uri;
					if (isNewInfoHtml(url)) {
						TrackInfoTask.Listener gotResponse =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(ShoutcastInfo info) {
									if (info != null) {
										showTrackInfo(item, info);
									}
									else {
										metadataTask = null;
										pendingItem = null;
										lastInfoHtml = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(3);
												}
											});
										}
									}
								}
							};
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio39293$16(this, item));
						metadataTask = task;
						task.execute(url);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					TrackInfoTask.Listener response = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							if (info != null)
								showTrackInfo(item, ShoutcastInfo.empty());
							else {
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
					};
					pendingItem = item;
					String url = item.uri;
					// Assets are opened through the AssetManager, prefixed by the playlist folder
					// when one is set; example: folder audio and URI a.mp3 give audio/a.mp3.
					if (item.isAsset()) {
						// Open the asset so its metadata can be read
						AssetInfoTask task = new AssetInfoTask(new Audio39293$17(this, item));
						metadataTask = task;
						AssetFileDescriptor afd = null;
						try {
							Playlist pl = playlist;
							String folder = pl != null ? pl.folder : null;
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							afd = getAssets().openFd(url);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio39293$18(this, item));
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(new Audio39293$17(this, item));
						metadataTask = task;
						task.execute(url);
					}
				}
			}
			else {
				// No pending item, for example after a failed restore: the progress dialog is
				// dismissed at once, with a toast.
				if (handler != null) {
					handler.post(new Audio39293$19(this));
				}
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen; with access now granted and both pending values
		// set, the storage step runs, otherwise the flow is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// -------------------------------------------------------------
	// ------- Methods for setting ringtones -----------------------
	// -------------------------------------------------------------

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a
        // telephony radio, returns false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	// Requires having checked for WRITE_EXTERNAL_STORAGE permission.
	private void setAudioAs(int position, int ringtoneType) {
		// Checks external storage, playlist, item, live stream and phone capability in that order,
		// each failure ending with a toast; only then is SetRingtoneService started with item,
		// folder and type.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three RingtoneManager types used by setAudioAs are named; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	// Builds "Listening to" text from the title, details and, if shareable, the URL
	private String getNowPlayingText(AudioItem item) {
		// Example: title T with album A and year Y but no artist gives "T (A, Y)", and a remote
		// item appends a space and its URI. Without a title, the URI alone is used. The result is
		// always wrapped in the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist)
							details = details + ", " + artist;
						if (hasYear)
							details = details + ", " + year;
					}
					else
					if (hasArtist) {
						details = details + artist;
						if (hasYear)
							details = details + ", " + year;
					}
					else
					if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getString(R.string.Audio39293_activity_title);
				com.dalvitix.dev9.englishaudiobiblekjv.Analytics.trackEvent("Audio", "Play", "Audio39293");
			}
		}
		else
		if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else
		if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else
		if (id == R.id.prev) {
			// With this playlist active, previous and next go to the service; otherwise only the
			// activity playlist's index moves and the rows redraw.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else
		if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current
	// track when the service already holds the same playlist.
	private void mergePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service's playlist no longer matches the activity's but is the same
				// playlist as the incoming one, its current track is found in the incoming list:
				// by index if that still points at the playing item, else by item identity, then
				// by URI. Example: a track moved from index 3 to 5 is found at 5. A different
				// playlist in the service returns without handing anything over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1) {
								// Fall back to finding it by URL
								currentIndex = playlist.indexOfUri(item.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the new playlist shows the same state.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	// -------------------------------------------------------------
	// ------------- Updating button images methods ----------------
	// -------------------------------------------------------------

	private void startRefreshing() {
		// Expands the refresh item's action view when the menu exists; otherwise refreshing
		// remembers the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshing = false;
		}
		else {
			refreshing = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}

	/**
	 * maxMillis travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxMillis) {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.action.LOAD", null, this, Audio39293_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39293_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.action.SAVE", null, this, Audio39293_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39293_playlist.json");
		// The playlist is handed to the manager before the SAVE intent starts, so the manager has
		// the object to write.
		Audio39293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of the two buttons shows: pause only while playing with this playlist
		// active, play otherwise.
		boolean showPause = (isPlaying && isPlaylistActive());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps whatever drawable is set and only switches to the accent tint.
			case SHUFFLE:
                shuffleButton.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// Only repeat-one has its own icon; the other modes share the plain repeat icon and
			// differ by tint.
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		// One Toast object is reused, so rapid taps update a single toast instead of creating
		// several.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	//----------------------------------------------------------
	//----------- Start Time and Time Bar methods --------------
	//----------------------------------------------------------

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text still reaches
		// onSaveInstanceState.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	private void showTitleBlink() {
		// Stops the blinker and leaves the time view visible, so a stop between ticks cannot leave
		// it hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isCacheFilePresent(String uri) {
		// Needs the bound cache service to resolve the path; a null or empty argument gives false.
		boolean result = (audioCacheService != null &&
			uri != null && uri.length() > 0 &&
			new File(audioCacheService.getFilePath(uri)).exists());
		return result;
	}

	//----------------------------------------------------------
	//----------------- Classes -------------------------------
	//----------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Not registered anywhere.
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (!isPlaylistActive())
				return;
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
				// Playing redraws everything, which restarts the updater; Paused starts blinking;
				// Stopped resets the time and blanks a real title; Preparing shows the service
				// title and the pause button before sound starts.
				case Playing:
					{
						refreshPlaybackUi();
						updatePlayButtons(true);
						showTitleBlink();
					}
					break;
				case Paused:
					updatePlayButtons(false);
					startTitleBlink();
					break;
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					showTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					showTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				}
				// Rows redraw after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track placeholder; while stopped with a real title
				// shown, the title is blanked, matching the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
				}
				setTrackTitle(text);
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, merge it with
	 * the service and rebuild the list; LOADED also saves it and redraws the controls, EXPANDED
	 * stops the spinner. NOT_LOADED falls back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean igniting = false;
				if (audioService != null) {
					Playlist sp = audioService.getPlaylist();
					// Evaluated against the old playlist before it is replaced below; it is true
					// only with a service, so audioService is non-null where it is used.
					igniting = (sp == null || sp.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio39293_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// Saves right after loading so the manager's file stays current.
					savePlaylist();
					if (igniting) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean igniting = false;
				if (audioService != null) {
					Playlist sp = audioService.getPlaylist();
					igniting = (sp == null || sp.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio39293_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (igniting) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stops the spinner even when no playlist came back.
				stopRefreshing();
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39293.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (text != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						// Only a failed expand stops the spinner; load and save errors are
						// ignored.
						stopRefreshing();
						break;
                    default:
                        break;
					}
				}
			}
		}
	}


	/**
	 * Background pass reconciling cache records with files and playback. Cached flags are cleared
	 * when caching is off or the file is gone, DOWNLOADED records become cached or reset to NONE,
	 * queued downloads start when auto-download is on, and non-current streaming or playing
	 * records become STOPPED. It returns whether rows need redrawing; activity must be assigned
	 * before execute.
	 */
	final class CacheRefreshTask extends AsyncTask<Object,Object,Boolean> {
		Audio39293 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean doNotifyDataSetChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
			boolean keepCache = CacheSettings.isCacheEnabled();
            boolean enableQueing = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Without this playlist active, AudioItem.empty() is compared against, so no row
				// counts as current.
				AudioItem current = (playlistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					// Checked on each item so cancel(true) from onStop ends the pass early.
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// Example: a cached record with caching off is unflagged; a DOWNLOADED
							// record whose file exists with caching on is flagged cached, else
							// reset to NONE.
							if (cacheItem.cached) {
								if (!keepCache || !activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(uri, false);
									doNotifyDataSetChanged = true;
								}
							} else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCache && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								doNotifyDataSetChanged = true;
							}
							{
								CacheItem.CacheState state = cacheItem.state;
                                if (enableQueing && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else
								if (state == CacheItem.CacheState.STREAMING ||
										state == CacheItem.CacheState.PLAYING) {
									if (!playlistActive || !isCurrent) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										doNotifyDataSetChanged = true;
									}
								}
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED when paused; when neither, the loop continues
						// without touching the status or the redraw flag.
						if (playlistActive && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused())
									continue;
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}
							doNotifyDataSetChanged = true;
						}
					}
				}
			} else {
				// No service: only the file reconciliation runs, with no playback statuses.
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!keepCache || !activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(uri, false);
									doNotifyDataSetChanged = true;
								}
							}
							else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCache && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								doNotifyDataSetChanged = true;
							}
						}
					}
				}
			}

			} else
			if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return Boolean.valueOf(doNotifyDataSetChanged);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the rows as they are.
			if (isCancelled())
				return;
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
