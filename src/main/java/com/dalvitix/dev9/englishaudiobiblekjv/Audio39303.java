/*
 * Runs a screen that lists audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with seek bar, play/pause, previous/next, shuffle and repeat controls. onCreate
 * either builds the playlist straight from string-array resources or asks
 * Audio39303_PlaylistManager to load or expand a saved JSON playlist. The manager's result comes
 * back as a local broadcast to PlaylistManagerReceiver. onStart binds the service and registers
 * the receivers, and onStop undoes both, so UI updates arrive only while the screen is started.
 * Shuffle and repeat modes persist in SharedPreferences and are copied onto both the local and the
 * service playlist.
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
 * Receives clicks from the control buttons through onClick, and row taps and long-press menus from
 * the PlaylistAdapter that populateListView creates. That adapter is given this activity three
 * times: as its context and as both of its listeners.
 */
@SuppressWarnings("deprecation")
public class Audio39303 extends AndromoActivity
      implements View.OnClickListener,
                 PlaylistAdapter.ContextMenuListener,
                 PlaylistAdapter.ItemClickListener
{
    // Preferences
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";
    /**
     * Key under which setPlaylistMode stores the ShuffleMode constant name. getPlaylistMode parses
     * it back with valueOf, which throws IllegalArgumentException for a string that is not a
     * constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the RepeatMode constant name, written by setRepeatMode and read by getRepeatMode in
     * the same way as PLAYLIST_MODE.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Configuration settings
    private static final String ACTIVITY_ID = "Audio39303";
    /**
     * Maximum age passed to the playlist manager when loading the saved playlist: 1000 ms × 60 ×
     * 60 × 24 = 86,400,000 ms. onCreate passes 0 instead while track info is shown or being
     * fetched, and onRestart passes this value.
     */
    private static final long DEFAULT_PLAYLIST_EXPIRATION = (1000L * 60L * 60L * 24L); // 24 hours
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet,
     * matched in onActivityResult. It differs from 1, 2 and 3, which serve as the runtime
     * permission request codes for the three sound types.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Builds "audio" + "_event" = "audio_event" from the lowercased literal.
     */
    private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    private int backgroundColor;
    /**
     * Index handed to ListNames.getName when a share text turns out empty; it starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Sound type waiting on a permission or settings answer: 1 ringtone, 2 notification, 3 alarm.
     * These are the same numbers as the context-menu group ids and the storage permission request
     * codes, so one value identifies the request through every step. -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound. It is reset to -1 together with
     * pendingType whenever a request finishes, is refused or is cancelled.
     */
    private int pendingTrackPosition = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tint for play, pause, previous and next, the title and both time texts, and for the shuffle
     * and repeat icons when their mode is on; replaced in applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
     * from activeColor and the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * When true, the next service connection or populateListView call with a service starts track
     * 0. Every path that acts on it sets it back to false.
     */
    private boolean playlistSyncPending;
    private boolean serviceBinding = false; // Flag that a bind is in progress
    private boolean serviceBound = false;   // Flag was set when we successfully bound to the service
    /**
     * True when the track resources must be expanded by the playlist manager instead of being read
     * directly. It is saved in the instance state and decides whether onStop saves and onRestart
     * reloads the playlist.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    private boolean cacheBound;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * creates and registers it only when the field is null, and onStop unregisters it and sets it
     * back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Visibility phase of the blinking current-time text, flipped on each blinkTimer tick.
     */
    private boolean titleBlinkState = false;
    /**
     * Created while the activity is constructed, on its thread, so runnables posted through it run
     * on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most actions check it
     * for null because the bind completes asynchronously some time after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True while the track info dialog (id 2) is showing. It is saved in the instance state so the
     * dialog content can be rebuilt after recreation, and the dialog's OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Stream uri compared in isNewHtml. When a live item's uri equals it, the info dialog skips
     * the network lookup and shows empty stream info instead.
     */
    volatile String lastBadHtml;
    /**
     * Background metadata lookup started from onPrepareDialog. showTrackInfo clears it, and the
     * progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so a recreated activity
     * knows a lookup was underway.
     */
    AudioItem pendingItem;
    /**
     * The refresh menu entry, kept only when needRefresh held at menu creation. showRefreshAction
     * and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh action should be shown before the menu exists; onCreateOptionsMenu
     * applies it once refreshMenuItem is found, and showing or hiding clears it.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is set whenever the playlist turns out
     * to be expandable.
     */
    private boolean needRefresh;

    /**
     * Track to start on arrival, read from the "AutoPlayTrack" extra only on a fresh start.
     * Whichever of onServiceConnected or populateListView first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's content. It is captured on save and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. They are kept as fields so they can go into the saved Bundle
     * and refill the dialog after recreation. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Playlist elements
    private Playlist playlist;
    /**
     * Local broadcast manager: receivers registered with it only get broadcasts sent inside this
     * app process.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recycler;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    private MetadataLoader adController;

    // Playback UI elements
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters. onStop clears titleView and seekBar so
     * the next refresh finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // State related
    private boolean configRetained;

    /**
     * Last text passed to setTrackTitle, saved as "StatusText". refreshPlaybackUi and the
     * receivers compare it with the no_track string to decide whether the title may be replaced or
     * blanked.
     */
    private String statusText;

    /**
     * Each tick shows or hides the current time according to titleBlinkState and then flips the
     * state. Because the state starts false, the first tick hides the text and the next one shows
     * it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Polls the service once a second, copying the position to the seek bar and time text. It
     * posts itself again only while isPlaying is true, so the loop ends on its own when playback
     * pauses or stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newProgress = audioService.getPosition();
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        setCurrentTime(TimeFormatter.format(newProgress));
                    } else {
                        seekBar.setProgress(newProgress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    CacheRefreshTask cacheTask;

    /**
     * Connection for the playback service. onStart and playTrack bind with it, and onStop unbinds
     * it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName label, IBinder binder)
        {
            // The binder carries a reference to the service. get() may yield null, and the checks
            // below allow for that.
            ServiceBinder fromBinder = (ServiceBinder) binder;
            audioService = (AudioService) fromBinder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed at once so the seek bar, title and buttons reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // A service paused on this playlist starts the blink so the frozen time flashes.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the local playlist, with
                // retries reset and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);     // Bind to service and set the playlist
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds the same playlist, its instance is adopted
                    // both here and in the adapter, so the screen shares the service's current
                    // index and playback state. A different playlist in the service is left
                    // untouched.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested auto-play track wins over a pending sync. Each is cleared after use
                // so a later reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistSyncPending = false;
                } else if (playlistSyncPending) {
                    playTrack(0);
                    playlistSyncPending = false;
                }
            }

            // Icons are redrawn from the saved modes once the service exists.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName label)
        {
            // Android calls this when the service's process is lost, not on unbindService. Only
            // serviceBound is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; cacheBound and audioCacheService follow its state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName label, IBinder binder)
        {
            ServiceBinder fromBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) fromBinder.serviceRef.get();
            cacheBound = true;

            // On connect, the cache service is switched to the shared file "audio_cache.dat", and
            // the per-activity name "Audio39303_cache.dat" is passed to mergeAndDelete.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(ACTIVITY_ID + "_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName label)
        {
            cacheBound = false;
            adController = null;
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Returns the class names listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39303_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Layout inflated for this screen; it holds the stub, buttons, recycler and ad container
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39303_activity_title);

        View v = null;

        // The music controls come from a ViewStub; inflating it replaces the stub in the view
        // hierarchy with the music_controls layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id it has in
            // R.layout.music_controls. applyBackgroundColor later looks up R.id.music_controls and
            // casts it to LinearLayout.
            musicControlsStub.setInflatedId(View.NO_ID);
            v = musicControlsStub.inflate();
            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields so setPlayPauseVisible can flip them later. Every
        // button is null-checked before a listener is attached.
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

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes in the adapter's content do not change its
        // own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // trackInfoPending ends up true when the info dialog was showing or a lookup was in flight
        // at save time. Either case shortens the saved-playlist max age below.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys mirror onSaveInstanceState; "LastBad7Html" is read exactly as it is
            // written there.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Restoring statusText through setTrackTitle puts the last title back on screen before
            // the service reconnects.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh spinner and menu flags come back, so the menu built after recreation
            // shows the same state.
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after a rotation does not restart
        // the track.
        if (intent != null && bundle == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // There are three ways to get a playlist: load or expand it through the manager, build it
        // directly from resources, or, when the manager is already busy, wait for its broadcast.
        playlistSyncPending = false;
        // When the manager is idle and the resources are expandable, the saved JSON file is
        // loaded. If that fails, PlaylistManagerReceiver falls back to expandPlaylist on
        // PLAYLIST_NOT_LOADED.
        if (!Audio39303_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39303_track_types,
                    R.array.Audio39303_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = DEFAULT_PLAYLIST_EXPIRATION;
                // With the info dialog up or pending, the max age becomes 0 rather than 24 hours.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadSavedPlaylist(maxAge);
            } else {
                // Non-expandable resources are read synchronously into a playlist carrying the
                // saved modes and this class as owner, and the list is shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its playlist with the identical path.
                builder.path = "Audio39303/playlist_341749_214224_39303";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                                                R.array.Audio39303_track_files,
                                                                R.array.Audio39303_track_titles,
                                                                R.array.Audio39303_track_descriptions,
                                                                R.array.Audio39303_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                populateListView();
            }
        } else {
            // While the manager is already loading or expanding, the flags are computed only on a
            // fresh start, because a restored Bundle already holds them. The playlist then arrives
            // later through PlaylistManagerReceiver, once onStart has registered it.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio39303_track_types,
                                                            R.array.Audio39303_track_files);
            }
            // An expansion in progress shows the refresh spinner, deferred through refreshPending
            // until the menu exists.
            if (Audio39303_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the layout's ad container; refreshAds repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int rootColor) {
        // -1 is the sentinel for using the theme, so a color whose int value is -1 also takes this
        // path. When the theme has no toolbar_theme attribute, activeColor keeps its previous
        // value.
        if (rootColor == -1) {
            int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else {
            activeColor = rootColor;
        }

        // inactiveColor starts equal to activeColor and is then taken from the toolbar theme.
        // Without a toolbar_theme attribute both stay equal.
        inactiveColor = activeColor;

        int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), activeColor);
        }

        // Active controls take activeColor. SRC_IN keeps each icon's shape and replaces its color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with inactiveColor; updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int bgColor, int textColor) {
        // A bgColor of -1 leaves the controls background unchanged. textColor goes through
        // applyThemeColors, where -1 again means "use the theme".
        if (bgColor != -1) {
            backgroundColor = bgColor;
            // Looks the controls up by R.id.music_controls, the id the inflated layout keeps
            // because onCreate set the stub's inflated id to NO_ID.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The two flags keep a second bindService from starting while one is in flight or
            // already done. The service answers through playerConnection.
            serviceBinding = true;

            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to obtain a reference.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Completion and error broadcasts from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results, handled by PlaylistManagerReceiver. A load or expansion
        // started in onCreate reports here, and a broadcast sent while this receiver is
        // unregistered does not reach it.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs with whatever service reference is already held; onServiceConnected repeats it when
        // the bind finishes.
        refreshPlaybackUi();
    }

    protected void onRestart()
    {
        super.onRestart();
        // Coming back from stopped, an expandable playlist is refreshed according to the manager's
        // status. After an expansion it expands again, and after a save it reloads the file with
        // the 24-hour limit. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39303_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DEFAULT_PLAYLIST_EXPIRATION);
            }
        }

    }

    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    protected void onPause()
    {
        super.onPause();

        // The scroll position and current track are written on every pause, with a synchronous
        // commit.
        savePlaylistState();

        // configRetained is set true only by onRetainCustomNonConfigurationInstance.
        configRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected void onStop()
    {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio39303_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels with interrupt, so the task's loop sees isCancelled and stops early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService itself stays
        // set.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes setTrackTitle and refreshPlaybackUi look the views
        // up again after a restart.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner. The expansion broadcast that would hide it cannot arrive
        // while the receiver is unregistered.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata lookup and drops the pending item and service reference, then stops
        // the blink timer before the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup in flight is saved so that onCreate treats track info as pending after
        // recreation.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken only while the info dialog is showing; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All text fields go in even when null; Bundle stores null strings, and getString returns
        // null for them in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion. The manager gets an empty playlist with this screen's path, modes and
     * owner, plus the resource array ids to fill it from. It is also told to save the result to
     * Audio39303_playlist.json, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Refresh the playlist
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39303_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39303/playlist_341749_214224_39303";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist is handed over through the static setter before the service starts.
        Audio39303_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39303_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39303_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39303_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39303_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39303_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void populateListView() {
        // Without a recycler there is nothing to show, and no auto-play is attempted.
        if (recycler == null)
            return;

        // The first call creates the adapter; later calls swap the new playlist into the same
        // adapter.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39303);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first fully visible row saved by savePlaylistState, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // With a service, a requested auto-play track or a pending sync starts playback only if
        // the service is stopped, or paused on a different playlist. A paused session of this
        // playlist is left alone. Without a service, autoPlayTrackIndex is kept for
        // onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean ready = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !ready)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (playlistSyncPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean ready = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !ready)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so there is nothing to reset.
                    return;
                }

                playlistSyncPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getString(R.string.Audio39303_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39303");
    }

    /**
     * Sets the local current index first, whether or not playback can start.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        // The item comes from the adapter. Without it, or without a service, the call ends after
        // moving the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(playlistIndex);
        }

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // Playback is requested through startService, so the service is started as well as bound
        // and keeps running after onStop unbinds.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlistIndex);
        startService(playIntent);

        // Clearing titleView makes refreshPlaybackUi treat the title as unset and take the
        // service's now-playing text.
        titleView = null;
        // If the connection dropped, binding again with the play intent restores it, and
        // onServiceConnected then refreshes the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which savePlaylistState and
     * populateListView use for the activity's own listIndex.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the icon and
     * the saved preference. commit writes synchronously. A null or empty message shows no toast,
     * which is how the menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local list is shuffled first; the service check below depends on its new order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String message) {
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

        // The service playlist is reshuffled only when there is no local playlist or hasSameOrder
        // returns false for it. When the service holds the very instance adopted in
        // onServiceConnected, that instance was just shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }


        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The preference defaults to OFF, and valueOf either returns a constant or throws, so the
     * fallbacks below run only if getPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Use shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The preference defaults to SEQUENTIAL; as in getRepeatMode, the fallbacks run only if
     * getPrefs returned null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        // Use shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Remembers the first fully visible row, or 0 when none is fully visible (-1), in the
     * activity's private preferences. It also stores the playlist's playback state name and
     * current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Share is shown as a toolbar action when allowed. The refresh item exists only while
     * needRefresh holds, and its reference is kept for the spinner.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed) {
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

        // A spinner requested before the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so changes
     * made with the indicator buttons show up.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedShuffleItem = null;
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedShuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedShuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem repeatModeItem2 = null;
                // Any mode other than the three listed checks the off entry.
                switch (getRepeatMode()) {
                    case OFF:
                        repeatModeItem2 = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        repeatModeItem2 = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        repeatModeItem2 = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        repeatModeItem2 = repeatModeMenu.findItem(R.id.repeat_mode_off);
                }

                if (repeatModeItem2 != null) {
                    repeatModeItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This just confirms that there is no current track selected.
                int title = R.string.no_current_track;
                if (!handled) {
                    Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position before the expansion replaces the playlist.
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getString(R.string.Audio39303_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39303");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat changes need a loaded playlist; without one, the item falls through to
                // the base class.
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
                // The share text comes from the service's now-playing text, plus the uri of a
                // remote item, when the service has a track. Otherwise it comes from the
                // playlist's current item. When both give nothing, the ListNames fallback is used.
                String listeningText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as now-playing text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildShareText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The stop action is sent as a service start intent; the item counts as handled even
            // with no service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when both exist and the local playlist is the same playlist the service holds;
     * most UI decisions go through this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index;
     * onContextItemSelected decodes the pair. Group 6 is track info, groups 1 to 3 set a ringtone,
     * notification or alarm sound, and group 4 shares. An invalid index gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 is not a playlist index, so the base class handles it. For example,
        // long-pressing row 5 and choosing share arrives here as group 4, item id 5.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int itemId = item.getGroupId();

        boolean handled = true;

        switch (itemId) {
            case 6:
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);  // show the "getting track info" dialog
                    }
                }
                break;

            case 14:        // Play
                playTrack(index);

                analyticsEventName();
                getString(R.string.Audio39303_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39303");
                break;

            case 15:
                playTrack(index);

                analyticsEventName();
                getString(R.string.Audio39303_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39303");
                break;

            case 16:        // Pause
                // Pause and stop apply only when the row is the track the service is playing from
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:        // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:        // Restart
                boolean modified = false;
                // Restart seeks to 0 when the row is the service's current track, and also clears
                // its saved progress in the cache. For any other row it only clears the saved
                // progress, which needs the cache service. Rows are redrawn if anything changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 1:
                // Each sound type first needs permission to write system settings (API 23 and up),
                // then storage access. The type number travels through both steps.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestFileAccess(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestFileAccess(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestFileAccess(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                break;

            case 4:
                // Builds the selected row's share text, or the ListNames fallback when it is
                // empty. A missing item or playlist shows a toast instead of the share sheet.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String listeningText = "";

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            listeningText = buildShareText(selectedItem);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, text, duration);
                        toast.show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Download-then-play applies only to downloadable, non-live items.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for the same service; with flags 0, a match would otherwise be
                        // returned in its place.
                        int requestCode = IdGenerator.next();

                        Playlist playlist2 = playlist;
                        String defaultTitle = selectedItem.title;

                        // Intent fired after the download: it plays this index in the service,
                        // identifies the playlist by id and manager prefix, and carries the title
                        // when there is one.
                        Intent onCompleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        onCompleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                        onCompleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                        if (playlist2 != null) {
                            onCompleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist2.id);
                        }

                        onCompleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39303_PlaylistManager.getActionPrefix());

                        if (defaultTitle != null && !defaultTitle.isEmpty()) {
                            onCompleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", defaultTitle);
                        }

                        // Also carries a PendingIntent that asks the manager to load the saved
                        // Audio39303_playlist.json.
                        Intent loadIntent = Audio39303_PlaylistManager.createLoadIntent(this, "Audio39303_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        onCompleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, onCompleteIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service, the download starts directly. Otherwise
                            // a DOWNLOAD intent with autoplay set starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the cache service to download the file
                                Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getString(R.string.Audio39303_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39303");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Plain download follows the same route, with autoplay false and no
                        // completion intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            // Start cache service to download the file
                            Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            // Start cache service to delete the file
                            Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Last step of setting a sound. The type and index are stored first because the permission
     * answer arrives later in onRequestPermissionsResult, which uses the type as its request code.
     * When storage access is already granted, the sound is set at once and the pending state is
     * cleared.
     */
    private void requestFileAccess(int type, int position) {
        pendingType = type;
        pendingTrackPosition = position;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android advises an explanation, a confirm dialog comes first, and only its OK
            // button requests the permission. Any other button, or a cancel, clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            boolean handled = false;
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio39303.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingType);
                                    handled = true;
                                    break;
                                }
                            }
                            if (!handled) {
                                pendingType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrackPosition = -1;
                        }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A cancel
     * (back or outside touch) goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types from requestFileAccess. A grant result of 0 is
     * PERMISSION_GRANTED. An empty result array, as when the request is interrupted, counts as a
     * denial. The pending request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case 1:
                handled = true;
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                handled = true;
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                handled = true;
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks before opening the system screen that lets the user allow this package to write
     * settings. The answer comes back in onActivityResult under SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        pendingType = type;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean handled = false;
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                        handled = true;
                                        break;
                                    }
                                }
                                if (!handled) {
                                    pendingType = -1;
                                    pendingTrackPosition = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 this permission is granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Completes a lookup. The UI work is posted to the handler, so it runs on the UI thread
     * whatever thread calls this. The task and pending item are cleared first.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);    // the "retrieving metadata" progress dialog

                        final String newLine = System.getProperty("line.separator");
                        // Without stream info, only the item title is shown. Otherwise the song
                        // title follows after a blank line, and the shoutcast section lists the
                        // status (0 means offline), current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        if (info == null || info == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                                + newLine
                                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                                + getString(R.string.metadata_bitrate, info.bitrate);
                        }

                        // Artist, album and year are cleared, so those sections are hidden; the
                        // description comes from the item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        // onPrepareDialog fills the dialog from these fields.
                        showDialog(2);

                        if (isNewHtml(item.uri)) {
                            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        } else {
                            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                        }
                    }
                }
            );
        }
    }

    private boolean isNewHtml(String uri) {
        // A null uri counts as not new.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: showDialog creates each id once through this method and reuses it, calling
     * onPrepareDialog before every show. removeDialog forces a fresh dialog next time.
     */
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3:
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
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
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Each section is shown only when its text is non-empty. Otherwise its heading,
            // divider line and text are all hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Starts the lookup for pendingItem each time the progress dialog is shown.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are looked up over the network unless their uri equals lastBadHtml;
                // in that case empty stream info is shown straight away.
                if (item.type.isLiveStream()) {
                    boolean getInfo = true;

                    if (item.type.isLiveStream()) {
                        if (!isNewHtml(item.uri)) {
                            getInfo = false;
                        }
                    }

                    if (getInfo) {
                        pendingItem = item;
                        StreamTrackInfoListener listener = new StreamTrackInfoListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);

                        metadataTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingItem = item;

                    FileTrackInfoListener listener = new FileTrackInfoListener(this, item);

                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder when one is set. For example, folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            String filePath = playlist != null ? playlist.folder : null;
                            if (filePath != null && !"".equals(filePath))
                                fileName = filePath + "/" + fileName;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are cleared and the
                            // failure runnable is posted.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        // Other files are looked up by their uri.
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item there is nothing to look up, so the missing-item runnable is
                // posted.
                if (handler != null) {
                    handler.post(new TrackInfoMissingRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. With the permission now granted, the pending sound
        // request continues to storage access; otherwise it is dropped.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackPosition != -1) {
                    requestFileAccess(pendingType, pendingTrackPosition);
                }
            } else {
                pendingType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE reports no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone-capable device for ringtones. Each failure shows its own toast.
     * Otherwise the item, folder and type are handed to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        boolean ok = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ok = true;
        }
        if (ok && playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    String text = getString(R.string.unable_to_set_live_stream, typeName);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                String text = getString(R.string.error_could_not_get_selected_item);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, text, duration);
                toast.show();
            }
        } else if (ok) {
            String text = getString(R.string.error_no_playlist);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
        } else {
            String typeName = getRingtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws, and the callers here
     * pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts; for example, title "T", album
     * "A", no artist and year "Y" give "T (A, Y)". With none of the three it is just the title.
     * Remote items add their uri after a space, and with no title the uri alone is used. The
     * result is wrapped in listening_to on every path.
     */
    private String buildShareText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (!hasAlbum && !hasArtist && !hasYear) {
                    listeningText = name;
                } else {
                    String fullName = name + " (";
                    if (hasAlbum) {
                        fullName += album;
                        if (hasArtist) {
                            if (hasYear) {
                                fullName += ", " + artist + ", " + year;
                            } else {
                                fullName += ", " + artist;
                            }
                        } else {
                            if (hasYear) {
                                fullName += ", " + year;
                            }
                        }
                    } else if (hasArtist) {
                        fullName += artist;
                        if (hasYear) {
                            fullName += ", " + year;
                        }
                    } else if (hasYear) {
                        fullName += year;
                    }

                    fullName += ")";
                    listeningText = fullName;
                }

                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            // Play gives the service the local playlist, then sends the current index, or 0
            // without a playlist.
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    analyticsEventName();
                    getString(R.string.Audio39303_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39303");
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (i == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // only the local current index moves and the list is redrawn, without playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(R.string.error_no_playlist);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            } else if (i == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(R.string.error_no_playlist);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF →
                // ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise refreshPending
        // remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears a request the menu has not yet applied.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop clears it. The bar is enabled only when
     * the service plays this playlist; then max, position, times and title come from the service,
     * and the once-a-second updater starts if playing. Otherwise every control is reset to its
     * idle state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status was set, or the status is the no_track placeholder. An
                    // error message set by AudioServiceReceiver therefore stays while the view is
                    // cached.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int newProgress = audioService.getPosition();
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        setCurrentTime(TimeFormatter.format(newProgress));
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag by the user seeks the service only while it plays this playlist. The time
                // text follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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

                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Nothing to do.
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Nothing to do.
                        }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives the new one. The service is left alone when
        // its playlist neither matches the local one nor is the same as the new one. Otherwise the
        // current index is recovered: it is kept when the old index still holds what the service
        // plays, else the new list is searched by item, then by uri. The playback state is copied
        // before the service gets the list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            oldIndex = newPlaylist.indexOf(nowPlaying);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast while the service is not playing this playlist, so playback of
         * another playlist leaves these controls alone.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the pause button and resets the time. Paused shows play and
                // blinks the time. Playing refreshes everything. Stopped resets the controls and
                // blanks a real title, leaving the no_track placeholder as it is. The rows are
                // redrawn after every state.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        startTimeBlink();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text while stopped blanks
                // a title that is not the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errorMsg = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver  {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For a loaded playlist, whether the service should follow is decided first, against
            // the old local playlist: it must exist and hold no playlist or the same one. The new
            // list is then synced, shown, saved and pushed to the service before the UI refresh.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncPlayer = true;
                if (audioService == null) {
                    syncPlayer = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        syncPlayer = false;
                    }
                }

                // The modes are read before the swap. getRepeatMode and getPlaylistMode read the
                // preferences, so the new list takes the saved choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist loaded = Audio39303_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    populateListView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except there is no save here, since expandPlaylist
                // asked the manager to save after expanding, and the spinner is hidden at the end.
                boolean syncPlayer = true;
                if (audioService == null) {
                    syncPlayer = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        syncPlayer = false;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist loaded = Audio39303_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    populateListView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msgType = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                // Only an expansion error needs UI work here: hiding the spinner.
                if (msgType != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msgType);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the manager to load the saved JSON file with fileAge as its maximum age in
     * milliseconds. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED follows.
     */
    private void loadSavedPlaylist(long fileAge) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.action.LOAD", null, this, Audio39303_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39303_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39303.PlaylistManager.action.SAVE", null, this, Audio39303_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39303_playlist.json");
        // The current playlist is set on the manager before the save intent is sent.
        Audio39303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean visible) {
        // visible means the pause button shows and play hides. It is forced false unless the
        // service plays this playlist, so a service playing another list still shows play here.
        visible = visible && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever drawable is set and only switches the tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS uses the normal drawable
                // with the active tint.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so rapid taps replace its text rather than queue new toasts.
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

    private void setTotalTime(String text) {
        // The view is fetched on first use and cached; if the layout lacks it, the text is
        // skipped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state still holds the
        // text.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // Stops only when the time view is known. Restoring VISIBLE keeps the time from being left
        // hidden in the middle of a blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Reconciles cache records with files on disk and with the service's state, on a background
     * thread. activity must be assigned before execute, since doInBackground dereferences it at
     * once.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio39303 activity;

        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files count as present only when CacheSettings.isCacheEnabled is true. Otherwise
                // a cached item loses its flag, and a DOWNLOADED item goes back to NONE.
                boolean offlineMode = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem servicePlaying = null;
                if (activity.audioService != null) {
                    // When the service plays another playlist, comparing against AudioItem.empty()
                    // means no row counts as current.
                    boolean servicePlayback = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    servicePlaying = servicePlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentItem = item.isSameAs(servicePlaying);

                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A cached item keeps its flag only if its file still exists.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (offlineMode && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File downloadFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (downloadFile != null && downloadFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (offlineMode && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File downloadFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (downloadFile != null && downloadFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on. A
                                // PLAYING or STREAMING record that is not the service's current
                                // track is marked STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlayback || !currentItem) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (servicePlayback) {
                                if (currentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        }
                                        modified = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (offlineMode && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File downloadFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (downloadFile != null && downloadFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (offlineMode && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File downloadFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (downloadFile != null && downloadFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // modified reports whether any record changed, so the UI redraws only then.
            return new Boolean(modified);
        }

        protected final void onCancelled() {
            // Nothing to do.
        }

        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // Redraws the rows only when the task was not cancelled and something changed.
            if (!this.isCancelled()) {
                if (modified) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
