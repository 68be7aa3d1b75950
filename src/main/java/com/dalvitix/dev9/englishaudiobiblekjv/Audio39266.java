/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, mirroring the
 * service's state in a seek bar, time labels, play and pause buttons and a title line. In onCreate
 * the tracks come either straight from resource arrays or, when the playlist is expandable, from
 * Audio39266_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds the
 * service and registers the three receivers, and onStop saves, unbinds and unregisters them.
 * AudioServiceReceiver updates the controls only while the service plays this activity's playlist.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the local and the
 * service playlist, while the context menu starts the ringtone permission flow, sharing, cache
 * actions and a track-info dialog filled by background loaders.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.Manifest;
import android.app.Activity;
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

public class Audio39266 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

	/**
	 * Asks the helper shared by every instance of this activity whether it is enabled for the key
	 * "none".
	 */
	@Override
	protected final boolean isHelperEnabled() {
		return sharedHelper.isEnabled(this, "none");
	}

	/**
	 * Returns the string array resource activity_000_classes as it stands.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the name of the current section.
	 * 
	 * @return The name of the current section.
	 */
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Reads the same string resource that onCreate passes to setActivityTitle, so both titles
	 * agree.
	 */
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39266_activity_title);
	}

	/**
	 * Static, so one helper serves every instance of this activity for the whole process.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Set in onCreate before onStart can run; all three receivers are registered and unregistered
	 * through it, so they only get broadcasts sent in-process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Its adapter is a PlaylistAdapter created in refreshPlaylistView; playTrackAt looks items up
	 * by adapter position, which assumes adapter positions equal playlist indexes.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also read by savePlaylistIndex to find the first fully visible row and by
	 * refreshPlaylistView to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Passed to ListNames.getName to build the fallback share text when no track label could be
	 * made.
	 */
	int selectedIndex = -1;	

    private TextView trackTitleView;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Replaced by applyToolbarColors, which onCreate calls; control icons and time labels are
	 * tinted with it, and the shuffle and repeat indicators use it when their mode is on.
	 */
	private int primaryColor = -536870913;
	/**
	 * Derived from primaryColor in applyToolbarColors; the shuffle and repeat indicators use it
	 * when their mode is off.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Only written by applyColors when it gets a theme color other than -1, and then used as the
	 * background of the music controls.
	 */
	private int headerColor;
	/**
	 * Last text passed to setTrackTitle; it survives recreation through the STATUS_TEXT key and is
	 * compared with the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;
	/**
	 * Root of the inflated track-info layout, kept from onCreateDialog so onPrepareDialog can fill
	 * its child views and onSaveInstanceState can read the scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, written back into the bundle so the dialog
	 * reopens at the same spot after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown by the track-info dialog; they are stored in the instance-state bundle so a
	 * recreated activity can rebuild the open dialog from them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means the progress dialog is loading, which
	 * onCreate uses to pick the playlist load age, and onPrepareDialog reads it to choose a
	 * loader.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running loader task for the info dialog, kept so onDestroy and cancelling the progress
	 * dialog can stop it.
	 */
	TrackInfoTask pendingInfoLoader;
	/**
	 * URL that last failed to load stream info with error -1 or -3; isNewPage compares against it
	 * to skip another fetch, and volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Together with serviceBinding, guards onStart so bindService is called only when no bind is
	 * active or in flight; both are cleared in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone set and error broadcasts.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These feature flags gate context-menu groups 1 to 4; with the defaults only the share entry
	 * is added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * True when the track resources must be expanded by the playlist manager; only then does the
	 * activity load, save and refresh its playlist through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist refresh starts track 0; onCreate clears
	 * it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in onStart each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Holds the context-menu group 1, 2 or 3 rather than a RingtoneManager constant; -1 means no
	 * request is pending.
	 */
	private int permissionPendingK = -1; // requested ringtone type
	/**
	 * Playlist position waiting for a permission result; like the type above it is reset to -1
	 * once the request ends in any way.
	 */
	private int permissionPendingL = -1; // track index

	/**
	 * Created once by showToast and then reused, so a new message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Visibility the blink runnable applies on its next cycle.
	 */
	private boolean titleBlinkOn = false;
    
	/**
	 * Managed-dialog ids; TrackInfoMetadataListener and TrackInfoToastRunnable use the literals 2
	 * and 3, so these values must not change without updating them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in the activity's own preferences, written by savePlaylistIndex and read for the scroll
	 * position in refreshPlaylistView.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Keys in the named PREFS_NAME preferences; the stored strings are enum names parsed with
	 * valueOf, so renaming a key or an enum constant loses the saved mode.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";
	/**
	 * Keys of the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String BAD_HTML_7 = "LastBad7Html";
	private static final String DIALOG_TRACK_INFO_SHOWN = "ShowingTrackInfo";
	private static final String DIALOG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String DIALOG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String DIALOG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String DIALOG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String DIALOG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String DIALOG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String DIALOG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String REFRESH_ACTION = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_VISIBLE = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Refresh entry of the options menu; null before the menu exists and whenever needRefresh is
	 * false, in which case the entry is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh entry stays in the options menu; it is set together with
	 * playlistExpandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is open; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	private static boolean autoRestartEnabled = true;
    
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once used so it plays at most once.
     */
    private int autoPlayTrack = -1;

	/**
	 * Cache-state task, cancelled in onStop.
	 */
	private AudioInfoTask infoTask;
	/**
	 * Set by cacheConnection; the context-menu download, cancel, reset and delete actions call it
	 * directly when present and otherwise fall back to intents or skip.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private MetadataLoader audioCacheClient;
    private boolean cacheBound;
    
	/**
	 * Drives the blinking of the current-time label while playback is paused; started on the
	 * Paused state and stopped by showTitleBlink and onDestroy.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        /**
         * Invoked once per blink cycle. currentTimeView can be null; this is
         * taken care of explicitly.
         */
		@Override
        public void run() {
			// The label is only found lazily by setCurrentTime, so a cycle before that does
			// nothing.
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipped after applying, so the label alternates between visible and invisible on
				// each cycle.
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created with the looper of the thread that builds the activity, the main thread, so
	 * runnables posted to it touch views safely.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and time label from the service once per second and re-posts itself
	 * only while the service is playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
        public void run() {
			// onStop sets seekBar to null, which also ends the chain while the activity is not
			// visible.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// The service reports -1 when it has no position; the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentLayout() {
		// Called by the base activity to set the content view before the views below are looked
		// up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Must come first so the layout exists before the views below are looked up.
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39266_activity_title);
		
		// The music controls are a stub that is inflated here; once inflated the stub is gone, so
		// a second lookup of this id would no longer find a ViewStub.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking one from the stub.
            vs.setInflatedId(-1);
            View vs2 = vs.inflate();
            if (vs2 == null) {
                vs.setVisibility(View.GONE);
            }
		}

		// Each control may be absent from the layout, so every lookup is null-checked before this
		// activity is attached as its click listener.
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
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
        /* Get list */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not relayout
        // the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Set when a track-info load was in progress before recreation; it forces a zero max age
		// on the playlist load below.
		boolean gettingTrackInfo = false;
		
        // Restores the track-info dialog, refresh-progress state and title saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(DIALOG_TRACK_INFO_SHOWN);
			lastBadHtml = savedInstanceState.getString(BAD_HTML_7);
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(DIALOG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(DIALOG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(DIALOG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(DIALOG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(DIALOG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(DIALOG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(DIALOG_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// setTrackTitle also writes statusText back, so the saved value is kept as it was.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(REFRESH_ACTION);
			needRefresh = savedInstanceState.getBoolean(REFRESH_ACTION_VISIBLE);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
        
        Intent startIntent = getIntent();
        // Read only on a fresh start, so rotating the device does not start the requested track
        // again.
        if (startIntent != null && savedInstanceState == null) {
        	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);	
        	startIntent.getBooleanExtra("fromNotification", false);
        }
		pendingAutoPlay = false;

		// When the playlist manager is idle the activity decides how to get its tracks; when it is
		// busy the activity waits for its broadcast instead.
		if (!Audio39266_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio39266_track_types, 
					R.array.Audio39266_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				
				// 86,400,000 ms is 24 hours; it goes to the manager as MAX_AGE_MILLISECS for the
				// cached playlist file.
				long cutoffMillis = 86400000L;
				// A recreated activity that had the info dialog open or loading sends zero as the
				// max age instead.
				if (showingTrackInfo || gettingTrackInfo) {
					cutoffMillis = 0;	
				}
				loadPlaylist(cutoffMillis);
			} else {
				// Non-expandable playlists are built directly from the four parallel resource
				// arrays with the saved shuffle and repeat modes, and then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio39266/playlist_341749_214224_39266";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio39266_track_files,
						R.array.Audio39266_track_titles,
						R.array.Audio39266_track_descriptions,
						R.array.Audio39266_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are recomputed from the resources; after recreation they
			// were already restored from the bundle.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio39266_track_types, 
						R.array.Audio39266_track_files);
			}
			// Shows refresh progress, or remembers the request if the menu is not built yet.
			if (Audio39266_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		/*
		 * Control volume at the system level
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/*
		 * Load the banner ad
		 */
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Banner ads go into contentAdLayout; refreshAds reloads the same layout.
		AdManager.loadBanner(this, adLayout);

		// Used only to record the rotation at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks for the primary color of the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * -1 takes the primary color from the toolbar theme when one is set and otherwise leaves it
	 * unchanged; the secondary color is then derived from the theme and the primary color, or
	 * equals the primary color when no theme is found, before every control is tinted.
	 */
	private void applyToolbarColors(int playerColor) {
        if (playerColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
			primaryColor = playerColor;
		}
		secondaryColor = primaryColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
		}
		ImageView stopButton = (ImageView)findViewById(R.id.pause);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
		}
		TextView trackText = (TextView)findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(primaryColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); 
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); 
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); 
		}
		TextView timeText2 = (TextView)findViewById(R.id.time_total);
		if (timeText2 != null) {
			timeText2.setTextColor(primaryColor);
		}
	}
	
    /**
     * Applies the header color to the music controls and updates the
     * player colors.
     * 
     * @param themeColor
     * @param playerColor
     */
    @Override
    protected final void applyColors(int themeColor, int playerColor) {
    	// -1 leaves the header color and the controls' background as they are; the player colors
    	// are applied either way.
    	if (themeColor != -1) {
			headerColor = themeColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(headerColor);
			}
    	}

		applyToolbarColors(playerColor);
    }
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
    /**
     * Binds the audio service, registers the three receivers and refreshes the controls each time
     * the activity becomes visible.
     */
    @Override
    protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding stays set until onStop, so a second onStart without a stop does not bind
		// twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; audioService is only set later in
			// onServiceConnected.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, so each start and stop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Called before the connection arrives on a first start, when audioService is still null,
		// which shows the idle state until onServiceConnected calls it again.
		updateServiceUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio39266_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long cutoffMillis = 86400000L;
				loadPlaylist(cutoffMillis);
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

		savePlaylistIndex();

		configChanging = false;
	}
	
	/**
	 * Reloads the banner after the base class refreshes its ads.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
	}
	
	@Override
	protected void onStop() {
		// The playlist is saved, loaders and the service binding are released, and the cached
		// views are dropped, in that order.
		super.onStop();
		
		if (playlistExpandable) {
			// Pending save is not necessarily finished yet
			if (!Audio39266_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// Dropping these makes progressUpdater stop and forces the next setTrackTitle and
		// updateServiceUi to look the views up again.
		trackTitleView = null;
		seekBar = null;
		// The refresh action is collapsed on every stop.
		hideRefreshAction();
	}

	@Override
    protected void onDestroy() {
		if (pendingInfoLoader != null) {
			pendingInfoLoader.cancel(true);
			pendingInfoLoader = null;
		}
		pendingInfoItem = null;
		audioService = null;
		blinkHelper.stop();
		
		super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		
        outState.putString(BAD_HTML_7, lastBadHtml);
        
        boolean showingInfo = this.showingTrackInfo;
        outState.putBoolean(DIALOG_TRACK_INFO_SHOWN, showingInfo);
        if (showingInfo) {
     		// The scroll offset is read from the live dialog view only while the dialog is
     		// showing; otherwise the last stored value is not written.
     		if (trackInfoView != null) {
    	 		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    	 		if (scrollView != null) {
    	 			trackInfoScrollY = scrollView.getScrollY();
    	 			outState.putInt(DIALOG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    	 		}
    	 	}
        }
		outState.putString(DIALOG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(DIALOG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(DIALOG_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(DIALOG_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(DIALOG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(DIALOG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(REFRESH_ACTION, progressPending);
		outState.putBoolean(REFRESH_ACTION_VISIBLE, needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes a playlist with only path, modes and owner name through setCurrentPlaylist, then
	 * starts the manager's EXPAND action with the four resource ids and the JSON file name;
	 * SAVE_AFTER_EXPANDING asks it to store the result, and the outcome comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		int filesRes = R.array.Audio39266_track_files;
		int titlesRes = R.array.Audio39266_track_titles;
		int descRes = R.array.Audio39266_track_descriptions;
		int typesRes = R.array.Audio39266_track_types;
		String cacheFile = "Audio39266_playlist.json";
		
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio39266_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio39266/playlist_341749_214224_39266";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio39266_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", filesRes);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", titlesRes);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descRes);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", cacheFile);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshAction();
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies a loaded or expanded playlist from the manager; a missing cache file leads to
		 * expansion from the resources, and errors only affect the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Becomes false when the service is unbound or holds a different playlist, so a loaded
			// playlist only replaces one the service is already playing from this activity.
			boolean playThis = true;
			
			if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the service is playing this folder's playlist. We'll need this
				// information if we're going to replace the playlist.
				if (audioService == null 
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playThis = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands the playlist over through its static slot, not through the
				// broadcast intent.
				Playlist newPlaylist = Audio39266_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved user choices override whatever modes the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// Saves the freshly loaded playlist through the manager after the view is
					// updated.
					savePlaylist();

					if (playThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateServiceUi();
					
					// If the service is paused on this playlist, the time label starts blinking
					// again.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable cached playlist was found, so the tracks are expanded from the
				// resources.
				expandPlaylist();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the service is playing this folder's playlist. We'll need this
				// information if we're going to replace the playlist.
				if (audioService == null 
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playThis = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio39266_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (playThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress is hidden even when the manager had no playlist to hand over.
				hideRefreshAction();
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/*
				 * Nothing to do once the playlist is saved
				 */
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is an enum name; valueOf throws for an unknown name, and only
				// ERROR_EXPANDING changes the screen by hiding the refresh progress.
				String statusCode = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the service, keeping the current track and
	 * playback state when the service already plays the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both service and playlist exist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Both callers assign the new playlist to the playlist field first, so this
				// compares the service's playlist with the new one; a different playlist makes the
				// method return without handing anything over.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index when it still points at the item being played;
					// otherwise looks that item up in the new playlist by item, then by URI. For
					// example, with the service index at -1 and the playing track at position 6 of
					// the new list, index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the list shows the same playing or paused state
				// as the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Stores the bound service, refreshes the controls, shares or hands over the playlist and
		// then carries out any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			updateServiceUi();
			
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with an empty playlist gets this activity's list; a service already on
				// the same playlist keeps its own instance, which the activity and adapter then
				// share so index and state stay in step.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				
				// An explicit track from the launch intent takes precedence over the pending start
				// at track 0, and both are consumed here.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Keeps the cache service for the download actions and the cache-state task, then calls
		// changeFile before mergeAndDelete with the two file names.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39266_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// audioCacheService is not cleared here, only the bound flag and audioCacheClient.
			cacheBound = false;
			audioCacheClient = null;
		}
	};

	/**
	 * Without a list view there is nothing to show and auto-play is not attempted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter, passing this activity as context, click listener and
		// context-menu listener; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter
		        (this, this, this, 
	        	playlist, R.layout.audio_list_row_audio39266));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the first fully visible row saved by savePlaylistIndex, or to row 0 if
		// none was saved.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		// Auto-play starts only if the service is stopped, or paused on another playlist; for
		// example autoPlayTrack 3 with the service paused on this same playlist plays nothing, yet
		// autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playlistsAreSame == false)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && playlistsAreSame == false)) {
					playTrackAt(0);
				}
			} else {
				// With no auto-play pending the method ends here, leaving pendingAutoPlay
				// untouched.
				return;
			}
			pendingAutoPlay = false;
		}
	}
		
	/**
	 * Handler for click events on audio entries
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getString(R.string.Audio39266_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio39266");
	}
	
	private void playTrackAt(int position) {
		// The playlist's current index moves even when no service is bound, so the list selection
		// follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		// Playback starts only when the adapter has an item there and the service is bound; the
		// playlist is handed to the service first, then the play action with the track index is
		// sent.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			
			Intent actionIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			actionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
			startService(actionIntent);
			// Clearing the view makes updateServiceUi take the title from the service again.
			trackTitleView = null;

			// A lost binding is restored with the same play intent; otherwise the controls are
			// refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(actionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceUi();
			}
		}
	}
    
    private SharedPreferences getPlayerPreferences() {
    	// Mode 0 is MODE_PRIVATE; these named preferences are separate from getPreferences, which
    	// holds the scroll index.
    	return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it with
     * commit, which writes synchronously, and shows the message only when it is non-empty; the
     * menu passes null and the button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	
		updateRepeatButton(mode);
	
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
	
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Selecting SHUFFLE reshuffles the local playlist each time it is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {			
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
	
			// The service playlist is shuffled only when its order differs from the local one, so
			// a playlist already reordered by the local shuffle is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean areSame = false;
				if (playlist != null) {
					areSame = servicePlaylist.hasSameOrder(playlist);
				}
				if (!areSame) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
	
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
	
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored mode with OFF as default; valueOf throws on an unknown stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, 
					Playlist.RepeatMode.OFF.name()));
		}
		// getString with a default never returns null, so this fallback chain is reached only when
		// the preferences object is null.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index in the activity preferences.
     */
    private void savePlaylistIndex() {
		if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }
			
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index); 
					
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the menu from audio_list_options_menu and keeps the share and refresh entries only
	 * when enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// A refresh progress requested before the menu existed is shown now that the item can be
		// found.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Checks the current shuffle and repeat modes in their submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		
        // Checks the submenu entry matching the stored modes; any shuffle mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
        	SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
            	MenuItem item = null;
                
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                	item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
					item.setChecked(true);
                }
			}
		}
		
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
        	SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
            	MenuItem item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                
                // OFF and any unknown mode both check the off entry.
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
                
            	item = repeatSubmenu.findItem(checkedId);
                
                if (item != null) {
					item.setChecked(true);
                }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles the refresh, current-track, share, repeat, shuffle and stop entries; anything not
	 * marked handled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before expansion replaces the playlist.
			savePlaylistIndex();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio39266_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio39266");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.share: {
			String content = "";
			
			// The share text comes first from the service's now-playing text, skipping the
			// no_track placeholder, plus the URL of a remote item, for example "Track A" with a
			// remote URL giving the listening_to text followed by a space and that URL.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0) {
					if (!trackTitle.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, trackTitle);
					}
				}

				/*
				 * Append audio file URL (if it exists)
				 */
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (content.length() > 0) {
						content += " ";
					}
					content += currentItem.uri;
				}
			} else if (playlist != null 
					&& playlist.getCurrentIndex() != -1) {
				content = buildTrackLabel(playlist.getCurrentItem());
			}
			// Fallback when no track text was found at all.
			if (content.length() == 0) {
				String title = ListNames.getName(this, selectedIndex);
				content = getString(R.string.listening_to, title);
			}
			
	        Intent sendIntent = new Intent();
	        sendIntent.setAction(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, content);

	        startActivity(sendIntent);
	        
	        handled = true;
	        break;
		}
		// The repeat entries act only when a playlist exists; otherwise the base class gets the
		// item.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		// The shuffle entries leave handled false, so the return value comes from the base class
		// after the mode is set.
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches with this one; most
	 * control updates are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position leaves the menu empty.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		// Each entry's item id carries the row position and its group id selects the action
		// handled in onContextItemSelected.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);		
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);		
		}
		
		// The ringtone entry needs a phone-capable device in addition to its flag.
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position placed there by onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		
		switch (item.getGroupId()) {
		case 1: // ringtone
			if (ringtoneEnabled) {
				// Write-settings access is asked for first; once it is granted the storage
				// permission follows, and after the settings screen onActivityResult resumes this
				// flow.
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestSettingsPermission(1, position);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestSettingsPermission(2, position);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestSettingsPermission(3, position);
				}
			}
			break;
		case 4: // share
			Intent sendIntent = null;
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String content = buildTrackLabel(trackItem);
						if (content.length() == 0) {
							String title = ListNames.getName(this, selectedIndex);
							content = getString(R.string.listening_to, title);
						}
						
				        sendIntent = new Intent();
				        sendIntent.setAction(Intent.ACTION_SEND);
				        sendIntent.setType("text/plain");
				        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
					} else {
						Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();					
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		
		case 6: // ask for track details
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The pending item must be set before showDialog, because onPrepareDialog
					// reads it to choose the loader.
					pendingInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case 11: // start download and play, or if already downloaded,
                 // just play downloaded file
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Only downloadable items that are not live streams are downloaded.
					if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						// A fresh request code keeps this PendingIntent distinct from earlier
						// ones, since extras alone do not make PendingIntents different.
						int requestCode = IdGenerator.next();

						Playlist pendingPlaylist = playlist; 
					    String title = audioItem.title;
							
						// The play intent carries the track index, player type, playlist id,
						// manager prefix, title and a PendingIntent that reloads the playlist
						// JSON, so the service can start the track after the download ends.
						Intent playIntent = 
								new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
						if (pendingPlaylist != null) {
					        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", 
									pendingPlaylist.id);		
						}
				        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio39266_PlaylistManager.getActionPrefix());		

				        if (title != null && title.isEmpty() == false) {
				        	playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);		
				        }
				        
						Intent loadIntent = Audio39266_PlaylistManager.createLoadIntent(this, 
								"Audio39266_playlist.json");
				        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
				        		PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				        
			            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
			            		playIntent, 0);
			            if (pendingIntent != null) {
							// A bound cache service gets the call directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the play intent to it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);					
				            } else {
								Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
						        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
						        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);	
						    	startService(downloadIntent);
				            }

							getEventName();
							getString(R.string.Audio39266_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio39266");
			            } else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();					
			            }
					}
				}
			}
			break;
		
		case 12: // queue download
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						// Queues the download without autoplay, through the bound service or a
						// DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);				
			            } else {
							Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
					        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);	
					    	startService(downloadIntent);
			            }
					}
				}
			}
			break;
		
		case 13: // cancel download
			if (playlist != null) {
				// Cancelling needs a bound cache service; without it nothing happens.
				if (audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;

		// Play and resume both restart the track through playTrackAt.
		case 14: // play
			playTrackAt(position);
			getEventName();
			getString(R.string.Audio39266_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio39266");
			break;

		case 15: // resume play
			playTrackAt(position);
			getEventName();
			getString(R.string.Audio39266_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio39266");
			break;

		case 16: // pause
			// Pause and stop act only on the row that is current in the service's playlist, when
			// that playlist is this one.
			if (audioService != null && playlist != null) {
				boolean playing = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						playing = true;
					}
				}
				if (playing) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass()));
				}
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null) {
				boolean playing = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						playing = true;
					}
				}
				if (playing) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass()));
				}
			}
			break;
			
		case 18: // reset from beginning
			// For the playing row the service seeks to 0 and the stored progress is reset; for
			// another row only the stored progress is reset, which needs the cache service, and
			// the list is redrawn when something changed.
			if (audioService != null && playlist != null) {
				boolean playing = false;
				boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (serviceIsSame) {
					if (playlist.isCurrentIndex(position)) {
						playing = true;
					}
				}
				if (playing) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					playing = true;
				}
				if (playing) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // Delete file
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletes the cached file directly or through a DELETE intent when the cache
					// service is not bound.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent delIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						delIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
						startService(delIntent);
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every matched group reports the item as handled, even when its checks skipped the
		// action.
		return true;
	}
    
	/**
	 * Records the pending action, then asks for storage write access, explaining first when the
	 * platform says so; when access is already granted the id maps to a RingtoneManager type, so 2
	 * gives TYPE_NOTIFICATION, and the sound is set at once.
	 */
	private void requestStoragePermission(int id, int position) {
        permissionPendingK = id;
        permissionPendingL = position;
        int permission = 
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionDialog(getString(R.string.file_save_permission_request), 
        			new DialogInterface.OnClickListener() {

	        		@Override
	                public void onClick(DialogInterface dialog, int button) {            			
	                	switch (button) {
	            		case DialogInterface.BUTTON_NEGATIVE:
	                        permissionPendingK = -1;
	                        permissionPendingL = -1;
	            			break;
	            		case DialogInterface.BUTTON_POSITIVE:
	                        // The request code is the pending group 1 to 3, which
	                        // onRequestPermissionsResult maps back to a ringtone type.
	                        ActivityCompat.requestPermissions(Audio39266.this, 
	                        		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	                        		permissionPendingK);
	            			break;
	            		default:
	                        permissionPendingK = -1;
	                        permissionPendingL = -1;
	            			break;
	                	}
	            	}
            	},
    			new DialogInterface.OnCancelListener() {

	        		@Override
	                public void onCancel(DialogInterface dialog) {    
	                    permissionPendingK = -1;
	                    permissionPendingL = -1;
	            	}
            	});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
        } else {
        	switch(id) {
        	case 1:
        		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setRingtone(position, RingtoneManager.TYPE_ALARM);
        		break;
        	}
            permissionPendingK = -1;
            permissionPendingL = -1;
        }
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; back
	 * or outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Request codes 1, 2 and 3 match the context-menu groups; the stored position is used because
	 * the result carries none.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
    
        switch (requestCode) {
            case 1: { // WRITE_EXTERNAL_STORAGE permission for ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(permissionPendingL, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // WRITE_EXTERNAL_STORAGE permission for notification sound
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(permissionPendingL, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // WRITE_EXTERNAL_STORAGE permission for alarm sound
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(permissionPendingL, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
        }
    
        // Pending values are cleared after every result, including codes passed to the base class.
        permissionPendingK = -1;
        permissionPendingL = -1;
    }

	/**
	 * Explains the need for write-settings access; OK opens the system screen for this package
	 * with request code 50, which onActivityResult handles.
	 */
	private void requestSettingsPermission(int id, int position) {
        permissionPendingK = id;
        permissionPendingL = position;
    	showPermissionDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {

        		@Override
                public void onClick(DialogInterface dialog, int button) {            			
                	switch (button) {
            		case DialogInterface.BUTTON_NEGATIVE:
                        permissionPendingK = -1;
                        permissionPendingL = -1;
            			break;
            		case DialogInterface.BUTTON_POSITIVE:
            			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            			intent.setData(Uri.parse("package:" + "com.dalvitix.dev9.englishaudiobiblekjv"));
            			Audio39266.this.startActivityForResult(intent, 50);
            			break;
            		default:
                        permissionPendingK = -1;
                        permissionPendingL = -1;
            			break;
                	}
            	}
        	},
			new DialogInterface.OnCancelListener() {

        		@Override
                public void onCancel(DialogInterface dialog) {    
                    permissionPendingK = -1;
                    permissionPendingL = -1;
            	}
        	});
	}
	
	/**
	 * Before API 23 write-settings access needs no runtime grant, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Display track info in a pop-up dialog. The dialog is shown from the
	 * UI thread via the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing these first marks the load as finished before the dialog is built.
		pendingInfoLoader = null;
		pendingInfoItem = null;
		
		if (handler  == null) {
			return;
		}

		// The dialog work is posted to the UI thread because loader callbacks may arrive from
		// elsewhere.
		handler.post(new Runnable() {

			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// The empty info is compared by identity; in that case only the item title is
				// shown and the shoutcast section stays hidden.
				if (info == null || info == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String lineEnd = System.getProperty("line.separator");
					
					if (info.getSongTitle().length() > 0) {
						// With a song title the dialog title becomes the item title, two line
						// separators and the song, for example "Track A", a blank line, then "Song
						// B".
						trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					
					// Builds the listener summary line by line: online state, current and unique
					// listeners, peak, maximum and bitrate.
					trackInfoShoutcast = 
						getString(info.status != 0 ? R.string.metadata_status_online : 
							R.string.metadata_status_offline)+ lineEnd +
							getString(R.string.metadata_current_listeners, 
							info.currentListeners, info.uniqueListeners) + lineEnd +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
							getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Stream info has no artist, album or year, so those sections are emptied and
				// hidden by onPrepareDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				
				// The analytics label tells whether this URL differs from the last one that
				// failed.
				if (isNewPage(item.uri)) {
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				} else {
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	
	/**
	 * Checks whether the given path differs from the last bad page.
	 * 
	 * @param filePath The path to be compared.
	 * 
	 * @return Whether it is a new page.
	 */
	private boolean isNewPage(String filePath) {
		// A null path counts as not new; with lastBadHtml null, any non-null path is new.
		return (filePath != null
			&& filePath.equals(lastBadHtml) == false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// The layout is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel clear
		// showingTrackInfo so a closed dialog is not restored after recreation.
		case DIALOG_TRACK_INFO: {
			View layout = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			trackInfoView = layout;
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(layout);

			dialog = builder.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
                		@Override
                        public void onClick(DialogInterface dialog, int which) {
                			showingTrackInfo = false;
                		}
                	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                		@Override
                        public void onCancel(DialogInterface dialog) {    
                			showingTrackInfo = false;
                		}
                	}).create();
			
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			// Indeterminate dialog shown while a loader runs.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the loader and removes the dialog, so the next request
						// builds a fresh one.
						if (pendingInfoLoader != null) {
							pendingInfoLoader.cancel(true);
							pendingInfoLoader = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
			});

			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a managed dialog is shown: the info dialog is filled from the stored
		// fields and the progress dialog starts the matching loader.
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// When showingTrackInfo is false the views keep whatever they showed before.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = 
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when its value is
				// non-empty and hides all three otherwise; artist, album, year, shoutcast and
				// description follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out,
							// which restores the saved offset.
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
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem audioItem = pendingInfoItem;
			if (audioItem != null) {
				// Live streams fetch stream info unless their URL is the one that last failed, in
				// which case the dialog opens straight away with empty info.
				if (audioItem.type.isLiveStream()) {
					if (isNewPage(audioItem.uri)) {
						pendingInfoItem = audioItem;
						
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
	
							@Override
							public void onTrackInfo(
									ShoutcastInfo info) {
								showTrackInfo(audioItem, info);
							}
	
							public void onTrackInfoLoadError(Exception exc) {
								showTrackInfo(audioItem, null);
							}
						};
						// The loader is kept in pendingInfoLoader so cancelling the progress
						// dialog can stop it.
						StreamInfoTask loader = new StreamInfoTask(new TrackDownloadListener(this, audioItem));
						pendingInfoLoader = loader;
						loader.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingInfoItem = audioItem;
					
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(
								ShoutcastInfo info) {
							showTrackInfo(audioItem, info);
						}

						public void onTrackInfoLoadError(Exception exc) {
							showTrackInfo(audioItem, null);
						}
					};
					// Asset tracks are opened relative to the playlist folder when one is set;
					// openFd only opens assets stored uncompressed, and any IOException closes the
					// progress dialog and shows the info with no metadata.
					if (audioItem.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask(new TrackInfoMetadataListener(this, audioItem));
						pendingInfoLoader = loader;
						try {
							String filePath = audioItem.uri;
							if (this.playlist != null && this.playlist.folder != null
									&& ! "".equals(this.playlist.folder)) {
								filePath = this.playlist.folder + "/" + filePath;										
							}
							AssetFileDescriptor assetFileDescriptior = getAssets()
				                .openFd(filePath);
							loader.execute(new AssetFileDescriptor[]{assetFileDescriptior});
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoLoader = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
		
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						// Other tracks are read by a file loader from their URI.
						FileInfoTask loader = new FileInfoTask(new TrackInfoMetadataListener(this, audioItem));
						pendingInfoLoader = loader;
						loader.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item there is nothing to load, so the progress dialog is taken
				// down once this prepare call returns, and a toast says so.
				if (handler != null) {
					handler.post(new TrackInfoToastRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", 
						"Error (AudioItem null)");
			}
			break;
		}
		}
	}

	/**
	 * Request code 50 comes back from the write-settings screen; if access is now granted and a
	 * request is pending, the storage step runs, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
	        	if (permissionPendingK != -1 && permissionPendingL != -1) {
        			requestStoragePermission(permissionPendingK, permissionPendingL);
	        	}
			} else {
                permissionPendingK = -1;
                permissionPendingL = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE makes the device
	 * unable to take a ringtone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Receives the RINGTONE_SET and ERROR broadcasts; neither branch changes any state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position; live streams cannot be set,
	 * and a plain ringtone needs phone capability, otherwise the item, playlist folder and type go
	 * to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) { 
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = (this.playlist.isValidIndex(position)) 
						? this.playlist.getItem(position) 
						: null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
								getTypeName(type)), 
							Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					} else {
				        Intent intent = new Intent(this, SetRingtoneService.class); 
				        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
				        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
				        startService(intent);
					}
				} else {
					Toast.makeText (this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();					
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();					
			}
		} else {
			Toast.makeText (this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the alarm, notification and ringtone types are accepted, and any other value throws
	 * IllegalArgumentException; the callers pass only those three.
	 */
	private String getTypeName(int ringtoneType) {
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the fields that are set and always wraps the
	 * result in the listening_to text.
	 */
	private String buildTrackLabel(AudioItem trackItem) {
		String content = "";

		if (trackItem != null) {
	    	String trackTitle = trackItem.title;
	    	if (trackTitle != null && trackTitle.length() > 0) {
	        	String album = trackItem.album;
	        	String artist = trackItem.artist;
	        	String year = trackItem.year;
	        	
	        	boolean albumIsSet = (album != null && album.length() > 0);
	        	boolean artistIsSet = (artist != null && artist.length() > 0);
	        	boolean yearIsSet = (year != null && year.length() > 0);
	        	// For example album "A" and year "Y" without artist give "T (A, Y)", artist "R"
	        	// alone gives "T (R)", and no extras leave "T" unchanged.
	        	if (albumIsSet || artistIsSet || yearIsSet) {
	        		trackTitle += " (";
	        		if (albumIsSet) {
	        			trackTitle += album;
	        			if (artistIsSet) {
	        				trackTitle += ", " + artist;
	        			}
	        			if (yearIsSet) {
	        				trackTitle += ", " + year;
	        			}
	        		} else {
	        			if (artistIsSet) {
	        				trackTitle += artist;
		        			if (yearIsSet) {
		        				trackTitle += ", " + year;
		        			}
	        			} else {
	        				if (yearIsSet) {
	        					trackTitle += year;
	        				}	
	        			}
	        		}
	        		trackTitle += ")";
	        	}
				content = trackTitle;
				// Remote items get their URL appended after a space.
				if (trackItem.isRemote()) {
					if (content.length() > 0) {
						content += " ";
					}
					content += trackItem.uri;
				}
	    	} else {
		    	// Without a title the URI alone is used; a null item leaves the content empty
		    	// before wrapping.
		    	String url = trackItem.uri;
		    	if (url != null && url.length() > 0) {
		        	content = trackItem.uri;
		    	}
	    	}
		}

		content = getString(R.string.listening_to, content);
		
		return content;
	}

	@Override
	public void onClick(View v) {
		// Handles the music-control buttons by view id.
		if (v == null) {
			return;
		}
		final int id = v.getId();
		
		if (id == R.id.play) {
			// Play hands the playlist to the service first and then starts its current index.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this,
						audioService.getClass());
				int trackIndex = (playlist != null) 
					? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio39266_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio39266");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service while it plays this playlist; otherwise
			// only the local cursor moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this,
						audioService.getClass()));
			} else {

				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText (this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();					
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this,
						audioService.getClass()));
			} else {

				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText (this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();					
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and confirms with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
		}
	}
	
	/**
	 * Expanding the refresh item's action view shows the progress; without the item the request is
	 * remembered in progressPending.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * progressPending is cleared even when the menu does not exist yet, so a stale show request is
	 * not replayed.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops it.
	 */
	private void updateServiceUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service or another playlist playing, the controls are reset to the idle
			// state with the no_track title.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtons(false);
			    setCurrentTime("0:00");
			    setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
			    showTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
	            	// The title is taken from the service only when the view was dropped or no
	            	// real status is shown, so an error message already displayed is kept.
	            	if (trackTitleView == null
	            			|| statusText == null
	            			|| statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle(audioService.getNowPlayingText());
	            	}

					int position = audioService.getPosition();
					// -1 from the service means unknown, shown as 0:00, for both position and
					// duration.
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

                    // The once-per-second updater is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Dragging seeks only when the service plays this playlist, but the label
						// always follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				
				setPlayButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Starts the manager's LOAD action for the JSON file with the given maximum age; the result
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long cutoffMilliseconds) {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.action.LOAD", null,
				Audio39266.this, Audio39266_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39266_playlist.json");
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMilliseconds);
		startService(intent);
	}
	
	/**
	 * The intent carries only the file name; the playlist is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39266.PlaylistManager.action.SAVE", null,
			Audio39266.this, Audio39266_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39266_playlist.json");
		Audio39266_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Exactly one of play and pause is visible; pause shows only when asked for and the service
	 * plays this playlist, so true while another playlist plays still shows play.
	 */
	private void setPlayButtons(boolean enablePause) {
		boolean localIsPlaying = (enablePause && isPlayingPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			boolean enabled = !localIsPlaying;
			if (enabled) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			boolean enabled = localIsPlaying;
			if (enabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon tinted with primaryColor; any other mode resets the shuffle
	 * icon in secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the normal repeat icon and ends with
	 * primaryColor because the later setColorFilter call replaces the earlier one.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (repeatMode) {
			case OFF:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Each setter looks its view up once and caches it; a missing view makes the call a no-op.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTrackTitle(String newTitle) {
		// statusText is recorded even when the view cannot be found, so it is still saved and
		// compared later.
		statusText = newTitle;
		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}
	
	/**
	 * Stops blinking and leaves the time label visible.
	 */
	private void showTitleBlink() {
		if (blinkHelper != null) {
			// Blinking stops only once the time view has been found, and the view is left
			// visible.
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Whether the cached file for the given path exists on disk.
	 */
	private boolean cachedFileExists(String path) {
		// Null or empty paths count as missing; otherwise the path is resolved through the cache
		// service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
    public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * All broadcasts are ignored unless the service plays this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (! isPlayingPlaylist()) {
				return;
			}

			/*
			 * This method handles display updates for any service changes
			 * that affect playback.
			 */
			if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
				
				// valueOf throws if the state extra is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
				// Preparing shows the new title and the pause button and resets the time to 0:00.
				case Preparing : {
					if (audioService != null) {
		            	setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtons(true);
					showTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
			        setCurrentTime("0:00");
					break;
				}
				case Stopped : {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayButtons(false);
					showTitleBlink();
	            	// Stopped clears the title to an empty string unless it already shows the
	            	// no_track placeholder.
	            	if (statusText != null && 
	            			!statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle("");
	            	}
					break;
				}
				case Playing : {
					updateServiceUi();
					setPlayButtons(true);
					showTitleBlink();
					break;
				}
				// Paused shows the play button and makes the time label blink.
				case Paused : {
					setPlayButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				}
				default:
					break;
				}
				// The list is redrawn after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if 
				("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
					int value = intent.getIntExtra(
							"com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
				}
			} else if 
				("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	String trackTitle = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
		    	// An empty text falls back to the placeholder; while the service is stopped a new
		    	// text becomes empty unless the placeholder is shown, for example statusText
		    	// "Track A" and incoming "Track B" give an empty title.
		    	if (trackTitle == null || trackTitle.length() == 0) {
		    		trackTitle = getString(R.string.no_track);
		    	} else {
		    		/*
		    		 * Disregard status change if player is stopped
		    		 */
		    		if (audioService != null
		    				&& audioService.getState() == 
		    					AudioService.PlaybackState.Stopped) {
		            	if (statusText != null 
		                			&& !statusText.equals(getString(R.string.no_track))) {
		            		trackTitle = "";
		               	}
		        	}
		    	}
		    	setTrackTitle(trackTitle);
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with their message.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) { 
                	setTrackTitle(errorMessage);
                }
			}
		}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * files on disk and the service's playback state.
     */
	final class AudioInfoTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be assigned before execute, since doInBackground reads it without a check.
		 */
		Audio39266 activity;

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Needs both a playlist and the cache service; otherwise nothing changes and false is
			// returned.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist no row can match the empty item, so
					// no row counts as current.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean trackIsCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag is cleared when caching is off or the file is
								// gone; for example a cached row with caching disabled is
								// unflagged and changed becomes true.
								if (cachedItem.cached) {
									if (!(cacheIsEnabled && activity.cachedFileExists(cachedItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheIsEnabled && activity.cachedFileExists(cachedItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cachedItem.state;
								// Queued items start downloading when automatic download is on;
								// PLAYING or STREAMING on a row that is not the current track
								// becomes STOPPED.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !trackIsCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; when it is neither playing nor paused the row is skipped
							// without counting a change.
							if (playingThis && trackIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flags are reconciled with the files on
					// disk.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
								if (cachedItem.cached) {
									if (cacheIsEnabled && activity.cachedFileExists(cachedItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheIsEnabled && activity.cachedFileExists(cachedItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Passes downloaded track info on to {@link Audio39266},
	 * and keeps the returned data for error codes -3 and -1.
	 */
	static final class TrackDownloadListener implements TrackInfoTask.Listener {

		/**
		 * The activity that receives the result and the failed URL.
		 */
		final Audio39266 owner;
		final AudioItem item;


		TrackDownloadListener(Audio39266 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}


		@Override
		public final void onTrackInfo(ShoutcastInfo result) {
			// The item passed at construction is shown with the loaded info.
			owner.showTrackInfo(item, result);
		}


		@Override
		public final void onError(String url, int errorCode) {
			// Other error codes are ignored, and each match replaces whatever URL was kept before.
			if (errorCode == -3 || errorCode == -1) {
				owner.lastBadHtml = url;
			}
		}


	}

	/**
	 * Shows the track info dialog with the loaded metadata.
	 */
	static final class TrackInfoMetadataListener implements MetadataListener {

		final Audio39266 owner;
		final AudioItem item;


		TrackInfoMetadataListener(Audio39266 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}


		/**
		 * Fills every info field from the loaded metadata, with blanks when it is null, then opens
		 * the info dialog.
		 */
		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// Dialog 3 is removed before dialog 2 opens. Every field is set, so the previous track's
			// values stay out of the views.
			owner.removeDialog(3);
			// Cleared so cancelling a progress dialog no longer tries to cancel this finished
			// loader.
			owner.pendingInfoLoader = null;
			owner.trackInfoTitle = item.title;
			if (metadata != null) {
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			// Cleared so a later save does not store the load as still running.
			owner.pendingInfoItem = null;
			owner.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Closes dialog 3 and tells the user that the track info is unavailable.
	 */
	static final class TrackInfoToastRunnable implements Runnable {

		final Audio39266 owner;


		/**
		 * Keeps the activity whose progress dialog is removed and on which the toast is shown.
		 */
		TrackInfoToastRunnable(Audio39266 owner) {
			this.owner = owner;
		}


		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
