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
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every control button (see onClick) and as the adapter's
 * item-click and context-menu listener, so taps and long presses on rows arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio39273 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private MetadataLoader infoLoader;
    /**
     * Starts at -1 and is only passed to ListNames.getName to build a fallback share text when
     * neither a title nor a URI gave any text.
     */
    int currentIndex = -1;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) across the permission
     * dialog, the system settings screen and the permission result callback; -1 means no request
     * is pending, and every path that ends the request resets both this and pendingItem.
     */
    private int pendingGroup = -1;
    /**
     * Playlist position of the track waiting to be set as a sound while permissions are asked for;
     * -1 when nothing is pending.
     */
    private int pendingItem = -1;
    /**
     * Created once by showToast and then reused, so a second mode change replaces the visible text
     * instead of queueing another toast.
     */
    private Toast statusToast = null;
    private AudioService audioService;
    /**
     * Colour for the play, pause, prev and next icons and the title and time texts;
     * applyThemeColors overwrites it from the toolbar theme or from the colour it is given.
     */
    private int primaryColor = -536870913;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager; it selects the load/expand path in onCreate, makes onRestart re-check the manager's
     * status and makes onStop save the playlist file. It survives recreation through the saved
     * bundle.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Keeps the refresh menu item: onCreateOptionsMenu removes that item whenever this is false.
     */
    private boolean refreshNeeded;
    private View trackInfoView;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean refreshPending;
    private int controlsColor;
    private int accentColor = -536870913;
    /**
     * When true, the first track is played once both the service and the playlist are present; it
     * is cleared after use so a later reconnect does not replay it.
     */
    private boolean playFirstOnLoad;
    /**
     * True while the track-info dialog (id 2) is open; it is cleared by that dialog's OK button or
     * cancel, and saved so a recreated activity can reopen with the same text and scroll offset
     * held in the fields below.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The track whose info the progress dialog (id 3) is fetching; it is saved in the bundle, and
     * a non-null value on restore makes onCreate treat the info dialog as still showing.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch; it is cancelled in onDestroy and when the user cancels the progress
     * dialog.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info fetch reported an error; isNewBadHtml compares
     * against it so the same stream is not fetched again. It is volatile so a write from a task
     * listener is seen by later reads on any thread.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, -1 for none; it is read
     * only on first creation and cleared once onServiceConnected or updatePlaylistAdapter acts on
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Made while the activity is constructed, so runnables posted to it from task callbacks run on
     * that thread, where the dialogs are changed.
     */
    private final Handler handler = new Handler();

	/**
	 * Visibility phase for the current-time text; each blinker tick applies it and then flips it,
	 * so the time alternately shows and hides while playback is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    /**
     * serviceStarting stops onStart from issuing a second bindService while one is still pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Connection to AudioService: on connect it adopts or hands over the playlist, then performs
     * any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the null checks that follow cover the
            // case where get() gives null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
			updateControls();

            // A paused track from our own playlist makes the elapsed time start blinking as soon
            // as the activity reconnects.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Comparison is by isSamePlaylist, so a playlist rebuilt by this activity
                    // still counts as the one the service is playing.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // The playlist is already playing so replace our playlist with the audio service's one to keep the current track's state from changing.
                        playlist = audioServicePlaylist;
                        // The retry counter is reset and auto-resume turned off before anything
                        // else can ask the service to play, here and wherever the service is given
                        // a playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The playlist being used by the audio service is not set so give it our new one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit auto-play index wins over playFirstOnLoad; both are cleared
                // afterwards so a later reconnect, for example after onStop and onStart, does not
                // start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons always reflect the
            // stored preferences after connecting.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it switches the service to the shared cache file
     * and merges in, then deletes, the file kept under this screen's own name. A disconnect also
     * clears infoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39273_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isHelperEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
		// The list of activity classes comes from the R.array.activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio39273_activity_title);
	}

    @Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Builds the screen: inflates the control bar, wires buttons and the list, restores saved
     * state, picks the playlist source, loads the banner, records the display rotation and tints
     * the controls. The service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio39273_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID the inflated view keeps the id declared by the music_controls layout
            // instead of taking one from the stub; when inflation returns null the stub is hidden
            // instead.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayButtonVisible toggles between them
        // later; the other buttons only need a listener and are looked up locally.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, so adapter updates need not
        // relayout the surrounding views.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// True when the info dialog was open or a fetch was in progress at save time; it forces
		// the playlist load below to use a maximum age of 0 instead of one day.
		boolean mShowingTrackInfoOnCreate = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfoOnCreate = showingTrackInfo;
            // The bundle keys read here must match the ones written in onSaveInstanceState,
            // including "LastBad7Html" and the boolean keys with longer names.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
			mShowingTrackInfoOnCreate = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is restored and shown at once, so the control bar is not blank
            // until the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation; after a rotation autoPlayTrack stays -1,
        // so the requested track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives later as a PLAYLIST_* broadcast, and in the meantime the spinner is only shown
        // for an expansion.
        if (!Audio39273_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39273_track_types, R.array.Audio39273_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is 86,400,000 ms; it is handed to the manager as MAX_AGE_MILLISECS with
                // the load request.
                long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
                if (showingTrackInfo || mShowingTrackInfoOnCreate) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Plain playlist: the tracks come straight from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes and this class's name
                // recorded as owner, and the adapter is filled at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio39273/playlist_341749_214224_39273";
                Playlist.PlaylistBuilder tracks = expander.addTracks(this, R.array.Audio39273_track_files,
                        R.array.Audio39273_track_titles, R.array.Audio39273_track_descriptions,
                        R.array.Audio39273_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                updatePlaylistAdapter();
            }
        } else {
            // After recreation these values were already restored from the bundle; on a first
            // creation they are computed so the refresh menu item appears while the manager works.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39273_track_types, R.array.Audio39273_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio39273_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // A colour of -1 makes the controls take their colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * A color of -1 means the controls take the text color of the toolbar theme. The shuffle
     * and repeat icons use its secondary text color, else that color.
     */
    private void applyThemeColors(int color) {
        // ThemeUtils.getThemeResId returns 0 when no toolbar theme is set; primaryColor then keeps
        // its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // accentColor starts as primaryColor and is replaced by the theme's secondary colour when
        // a toolbar theme exists; shuffle and repeat are tinted with it, everything else with
        // primaryColor.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN keeps the icon's shape and transparency and replaces every visible pixel with
            // the given colour.
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        // A background colour of -1 leaves the control bar's background as it is; the icon colour
        // is always passed on, with -1 meaning the theme colours.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Returns "audio_event"; the result is not used by the callers in this class.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start reads the player type, binds the service unless already bound or binding,
     * registers the three local receivers and refreshes the controls; onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and a player
        // type of 0 travel with the binding intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
		Intent intent =
                    new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
							null, this, AudioService.class);
		intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field back to null, so one registration exists per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            // IntentFilter matching requires every category on an incoming intent to be listed in
            // the filter, so adding DEFAULT lets broadcasts that carry that category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

	/**
	 * On return from the stopped state an expandable playlist may have changed: an EXPANDED status
	 * starts a fresh expansion and a SAVED status reloads the file with a one-day maximum age.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39273_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
                loadPlaylistFile(maxAgeMillis);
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

    /**
     * The list position is saved on every pause so updatePlaylistAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Teardown mirrors onStart: the playlist is saved unless the manager is busy saving or
     * expanding, the cache sync is cancelled, the service is unbound and the receivers are
     * removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio39273_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            // cancel(true) makes isCancelled() true, which ends the sync loop early and makes
            // onPostExecute skip the list redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Dropping the cached views makes updateControls and setTrackTitleText look them up again;
        // a null trackTitleView also makes updateControls re-read the now-playing text from the
        // service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and the blinker stopped so neither keeps touching views of a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

	/**
	 * Set when the framework retains a non-configuration instance during recreation and cleared
	 * again in onPause.
	 */
	private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back: the pending info item, the failed stream URI, the dialog
     * texts and scroll offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its view exists;
        // otherwise the last stored value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the track arrays: a track-less playlist carrying the
     * path, modes and owner is handed over through setCurrentPlaylist, then the EXPAND intent
     * names the four resource arrays and the JSON file and asks for saving afterwards. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio39273_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio39273/playlist_341749_214224_39273";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The shell must be set before startService so the manager finds it when the intent
        // arrives.
        Audio39273_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39273_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39273_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39273_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39273_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39273_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist afterwards, the saved scroll position is restored, and any pending auto-play is
     * carried out once the service is connected.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio39273));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
            // The scroll index comes from the activity-private preferences written by
            // saveListPosition, with 0 when none is stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Playing starts only when the service is stopped, or paused on another playlist,
                // so a track already playing or paused from this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is cleared even when playback was not started, so it is used
                // at most once.
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method ends here.
                return;
            }
            playFirstOnLoad = false;
        }
    }

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
        getEventName();
        getString(R.string.Audio39273_activity_title);
        // Each tapped track is recorded as an "Audio"/"Play" analytics event labelled with this
        // screen.
        Analytics.trackEvent("Audio", "Play", "Audio39273");
	}

    /**
     * Marks the index current in the local playlist, then, only when the adapter has an item at
     * that index and the service is connected, gives the service this playlist and sends the play
     * action with TRACK_INDEX. It binds again when unbound and otherwise refreshes the controls at
     * once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent audioIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Clearing the title view makes the next updateControls fetch the now-playing text
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Applies a repeat mode everywhere it matters: the service, the local playlist, the icon and
	 * the stored preference, then shows the optional toast. commit() writes synchronously, so
	 * getRepeatMode sees the new value at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
		SharedPreferences sharedPref = getAppPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

    /**
     * Sets a shuffle mode on the local playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder says its order differs
                // from the local one, so a playlist object shared with the service is not shuffled
                // a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPref = getAppPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored repeat mode, with OFF as the default; the stored string must be a
     * RepeatMode constant name because valueOf throws for anything else. The fallback chain only
     * runs when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
		SharedPreferences sharedPref = getAppPrefs();
        if (sharedPref != null) {
			String value = sharedPref.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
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

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPref = getAppPrefs();
        if (sharedPref != null) {
            String value = sharedPref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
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

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in the activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
	 * Pins the share action to the toolbar when enabled and keeps the refresh item only for
	 * expandable playlists; a spin requested before this point is started now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.createOptionsMenu(inflater, menu);
	}

    /**
     * Checks the submenu entry matching the stored mode: SEQUENTIAL checks shuffle-off and any
     * other mode shuffle-on; ONE_TRACK checks single, ALL_TRACKS checks all, and anything else
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatModeSubMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true here; the rest are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                {
                    // Share text priority: the service's now-playing text (unless it is the
                    // no-track placeholder) plus the URI of a remote item, else the local current
                    // item through buildShareText, else a fallback built from ListNames. For
                    // example, now-playing "Song" from a remote item gives the formatted "Song"
                    // followed by a space and the stream URI.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null && streamItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += streamItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, ListNames.getName(this, currentIndex));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            case R.id.refresh:
                {
	        // Refresh saves the scroll position first so the list can return to it once the
	        // expanded playlist arrives.
	        saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getString(R.string.Audio39273_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio39273");
                    Analytics.trackEvent("Audio", "Refresh", null);
                    handled = true;
                break;
                }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local playlist exists and isSamePlaylist says the
     * service is playing it; receivers, seeking and prev/next routing all depend on this test.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

	/**
	 * Each entry's item id is the row position and its group id the action: 6 track info, 1
	 * ringtone (phones only), 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected
	 * decodes the two.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (isPhoneDevice()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
	}

    /**
     * Dispatches on the group id: 1 to 3 set sounds through the permission chain, 4 shares, 6
     * shows track info, 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and 15
     * play, 16 pauses, 17 stops, 18 resets progress, 19 deletes the cached file. Other groups go
     * to the superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // Get the list item position
        int position = item.getItemId();

        // An item id of -1 carries no row position, so the item belongs to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Without the write-settings permission the user is first sent to the system
                    // settings screen; onActivityResult then continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ListNames.getName(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
				}
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
            // fetch that later replaces it with the info dialog.
            case 6:
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
				}
                break;
            // The play intent is wrapped in a PendingIntent handed to the download, so playback of
            // this position starts once the file is cached; it also carries a second PendingIntent
            // that reloads the playlist JSON through the manager.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a new request code from IdGenerator, because
                        // PendingIntents with equal intents and the same request code would be
                        // reused instead of created.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39273_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent =
                                Audio39273_PlaylistManager.createLoadIntent(this, "Audio39273_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39273_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39273");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio39273_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39273");
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets saved progress to 0: for the track the service is playing it also seeks to
            // the start; for another track it needs the cache service. The list is redrawn only
            // when something was reset.
            case 18:
                {
                    int resetCount = 0;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            resetCount = 1;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            resetCount = 1;
                        }
                        if (resetCount != 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteCacheIntent =
                                    new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then either asks for storage permission, first explaining why
     * when the system says a rationale is due, or, with permission already granted, sets the sound
     * at once and clears the pending state. The group id is used as the request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private void requestStoragePermission(int groupId, int position) {
        pendingGroup = groupId;
        pendingItem = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingGroup equals the groupId recorded above, so the
                                        // request code again names the sound type.
                                        ActivityCompat.requestPermissions(Audio39273.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1;
                                        pendingItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
            }
        } else {
            switch (groupId) {
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingGroup = -1;
            pendingItem = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dlg =
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dlg.show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound groups; the sound is set only when the first result
     * is a grant, and the pending state is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingItem = -1;
    }

    /**
     * Opens the system screen for this package's write-settings permission with request code 50,
     * which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int groupId, int position) {
        pendingGroup = groupId;
        pendingItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItem = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    /**
     * Called from info-task callbacks: the task fields are cleared at once, and the dialog swap
     * (remove progress, fill fields, reset scroll, show info) is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewBadHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Fills the info fields from a fetch result; only the ShoutcastInfo.empty() instance itself
     * counts as no data, since the comparison is by reference. With data, title "Track A" and song
     * "Hymn" become "Track A", two line separators, then "Hymn"; the stream text lists status,
     * listeners, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        if (result != null && result != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners,
                    result.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners,
                    result.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URI other than the last one that failed. After onError stores "u",
     * isNewBadHtml("u") is false and the dialog opens with empty info instead of fetching again.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 3 is the indeterminate progress shown during a fetch; dialog 2 is the info view,
     * which is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {

            case 3:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling only removes the dialog while a task is still running;
                            // after showTrackInfo has cleared infoTask the posted removal takes
                            // care of it.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingAudioItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For id 2 it fills each section (heading, divider, text) and shows it only when its string is
     * non-empty; for id 3 it starts the fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The description section is the only one that restores the saved
                            // scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the dialog has been laid out.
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
            case 3:
                {
                    // Captured as a final local so the listeners below refer to this item even if
                    // pendingAudioItem changes.
                    final AudioItem item = pendingAudioItem;
                    if (item != null) {
                        // Live streams are fetched with StreamInfoTask unless this URI already
                        // failed; an error only records the URI, so the next attempt goes straight
                        // to the empty-info dialog.
                        if (item.type.isLiveStream()) {
                            if (isNewBadHtml(item.uri)) {
                                pendingAudioItem = item;
                                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(ShoutcastInfo result) {
                                        showTrackInfo(item, result);
                                    }
                                    @Override
                                    public void onError(String url, int code) {
                                        lastBadHtml = item.uri;
                                    }
                                };
                                StreamInfoTask downloader = new StreamInfoTask(listener);
                                infoTask = downloader;
                                downloader.execute(new String[] { item.uri });
                            } else {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        } else {
                            pendingAudioItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    // A failed fetch for a non-live item still opens the info
                                    // dialog, showing only the item's title.
                                    infoTask = null;
                                    pendingAudioItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoTitle = item.title;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                            if (item.isAsset()) {
                                AssetInfoTask task = new AssetInfoTask(new Audio39273$17(this, item));
                                infoTask = task;
                                try {
                                    String uri = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // The playlist folder prefixes the asset path: folder "audio"
                                    // and uri "a.mp3" give "audio/a.mp3", while a null or empty
                                    // folder leaves "a.mp3".
                                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingAudioItem = null;
                                    if (handler != null) {
                                        handler.post(new Audio39273$18(this, item));
                                    }
                                }
                            } else {
                                FileInfoTask streamInfoTask = new FileInfoTask(new Audio39273$17(this, item));
                                infoTask = streamInfoTask;
                                streamInfoTask.execute(new String[] { item.uri });
                            }
                        }
                    } else {
                        // With no pending item there is nothing to fetch, so the progress dialog
                        // is removed and a toast says so.
                        if (handler != null) {
                            handler.post(new Audio39273$19(this));
                        }
                        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    }
                }
                break;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen: with permission now granted and a
     * request pending, the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItem != -1) {
                    requestStoragePermission(pendingGroup, pendingItem);
                }
            } else {
                pendingGroup = -1;
                pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A missing TelephonyManager is treated as a phone; PHONE_TYPE_NONE means the device has no
     * telephony radio, which hides the ringtone entry.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound through SetRingtoneService,
     * passing the item, the playlist folder and the type. A toast explains instead when external
     * storage is not mounted, there is no playlist, the index is invalid, the track is a live
     * stream, or a ringtone is asked for on a device without telephony.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent srsIntent =
                                new Intent(this, SetRingtoneService.class);
                        srsIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM",
                                item);
                        srsIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        srsIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srsIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, adds the URI for remote
     * items, and falls back to the URI alone when there is no title; the result is wrapped in the
     * listening_to string. For example, title "T", artist "A", no album and year "Y" give "T (A,
     * Y)".
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        text = title + " " + audioItem.uri;
                    } else {
                        text = title + audioItem.uri;
                    }
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

	/**
	 * Play resends the local current index, pause and stop forward to the service, and prev/next
	 * go to the service only when it plays this playlist; otherwise they move the local selection
	 * and redraw the list. Shuffle toggles and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
	 * back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // Without a local playlist index 0 is requested.
                int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playTrackIndex);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
			startService(playIntent);
            getEventName();
            getString(R.string.Audio39273_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39273");
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass()));
            }
		} else if (id == R.id.stop) {
            if (audioService != null) {
			Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
			startService(stopIntent);
		}
        } else if (id == R.id.prev) {
        // When the service is on another playlist, only the highlighted row moves and nothing
        // starts playing.
        if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
            startService(new Intent(audioService.getNextAction(),
                null, this, audioService.getClass()));
        }
        else {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
        } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
    } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
        }
    }
}

	/**
	 * Expands the refresh item's action view while work runs; with no item yet, refreshPending
	 * defers the spin until onCreateOptionsMenu finds it.
	 */
	private void startRefreshSpin() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
        } else {
			refreshPending = true;
		}
	}

	private void stopRefreshSpin() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

    /**
     * The last title text shown, kept even while no title view exists; it is saved across
     * recreation and compared with the no-track placeholder to decide whether to replace it.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshItem;
    /**
     * Updates the seek bar and elapsed time from the service and posts itself again one second
     * later only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 shows "0:00" as the elapsed time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

	/**
	 * Syncs the control bar with the service. When it plays this playlist, the seek bar gets the
	 * duration as maximum, the title is refreshed if needed, position and total time are shown,
	 * the progress loop starts while playing, and a seek listener is attached; otherwise the bar
	 * is disabled and reset to placeholders.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the view was dropped, no title is
                // known or the placeholder is showing, so error text set by the receiver is not
                // overwritten.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitleText(nowPlaying);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service plays this playlist;
                    // the elapsed time follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(listener);
            boolean isPlaying = audioService.isPlaying();
            setPlayButtonVisible(isPlaying);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
		}
	}

    /**
     * Asks the manager to load the JSON playlist file with the given maximum age; it answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the arrays instead.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent =
                new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.action.LOAD", null,
                        this, Audio39273_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39273_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

	private void savePlaylistFile() {
        Intent intent =
                new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.action.SAVE", null,
                        this, Audio39273_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39273_playlist.json");
        // The playlist is handed over before startService so the manager saves this one.
        Audio39273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * A true argument means show pause; it drops to false when the service is not playing this
	 * playlist. Play and pause are always shown one at a time.
	 */
	private void setPlayButtonVisible(boolean playing) {
        if (playing) {
            playing = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
        } else {
                playButton.setVisibility(View.VISIBLE);
        }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
        } else {
                pauseButton.setVisibility(View.GONE);
        }
        }
	}

	/**
	 * SEQUENTIAL sets the shuffle icon tinted with accentColor; SHUFFLE keeps the drawable and
	 * tints it with primaryColor so the active mode stands out.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode state) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle == null) {
			return;
		}
		switch (state) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with
	 * primaryColor, while OFF and any other value use accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode state) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat == null) {
			return;
		}
		switch (state) {
            case OFF:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

            case ALL_TRACKS:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
		}
	}

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup so saved state and later comparisons see the
     * text even when no title view exists.
     */
    private void setTrackTitleText(String text) {
		statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Stops the blinker and leaves the elapsed time visible; called for every state except Paused.
	 */
	private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service gives for it exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the service onto a newly loaded playlist. When the service is playing a different
     * playlist it is left alone; when the new one is the same playlist, the service's current
     * track is located in it (by index, else by item, else by URI) and marked current, and the
     * playback state is copied before the service receives it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item still equals the service's
                    // current item; otherwise a lookup follows. For example, index 4 whose item
                    // matches makes the new playlist current at 4, while index -1 makes indexOf,
                    // then indexOfUri, find the item.
                    if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this activity's playlist.
     * State changes adjust the buttons, time and title and redraw the list, position changes move
     * the seek bar, text changes update the title, and errors show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of an AudioService.PlaybackState constant,
                // since valueOf throws for any other string.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                    if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitleText(nowPlaying);
                        }
                        setPlayButtonVisible(true);
                startTimeBlink();
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayButtonVisible(false);
                startTimeBlink();

                        // On stop the title is blanked, unless it already shows the no-track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                    }
                        break;
                    case Playing:
                        updateControls();
                        setPlayButtonVisible(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        setPlayButtonVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while stopped, non-empty text is replaced by a
                // blank unless the placeholder is showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && AudioService.PlaybackState.Stopped == audioService.getState()) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one with
     * the stored modes, is synced to the service and shown; a missing file triggers expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and has no playlist or the same one; the new
                // playlist is then given to it directly, otherwise the service keeps playing its
                // own.
                boolean pause = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    pause = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist parcelledPlaylist = Audio39273_PlaylistManager.getCurrentPlaylist();
                if (parcelledPlaylist != null) {
                    playlist = parcelledPlaylist;
			playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    // A loaded playlist is saved straight back; after expansion this is skipped
                    // because expandPlaylist asked the manager to save.
                    savePlaylistFile();
                    if (pause) {
                        audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
			}
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pause = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    pause = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist parcelledPlaylist = Audio39273_PlaylistManager.getCurrentPlaylist();
                if (parcelledPlaylist != null) {
                    playlist = parcelledPlaylist;
			playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    if (pause) {
                        audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
			}
                }
                stopRefreshSpin();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39273.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    // Save and load errors end without further action; only an expansion error
                    // needs the spinner stopped.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files and playback off the UI thread: for each tracked item, a
     * cached flag without a file (or with caching off) is cleared, a DOWNLOADED state becomes a
     * cached flag or NONE, queued downloads resume when auto-download is on, stale PLAYING or
     * STREAMING states become STOPPED, and the service's current item gets STREAMING, PLAYING or
     * PAUSED. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39273 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled() is checked for each item so a cancel from onStop ends the scan
                    // early.
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isServiceItem = item.isSameAs(audioServiceItem);

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // Check if download has been deleted.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isServiceItem)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isServicePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused means the state is left as is and
                                    // nothing counts as changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.audioCacheService.isTracked(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(from, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(from, true);
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(changed);
		}

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a completed, uncancelled sync that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}

        @Override
        protected void onCancelled() {

        }
	}
}
