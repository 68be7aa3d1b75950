/*
 * Shows one audio playlist in a RecyclerView and controls its playback through AudioService, which
 * is bound in onStart and unbound in onStop, while every command goes to it as a startService
 * Intent. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio39298_PlaylistManager, whose results come back as local broadcasts
 * that replace the playlist field and hand it to the service. Player broadcasts, the service
 * connection and a one-second progress loop keep the seek bar, times, title and play/pause buttons
 * in step, but only while the service holds this same playlist. Shuffle and repeat choices live in
 * a preferences file and are pushed to both the activity's and the service's playlist. Row context
 * menus set sounds after a two-step permission chain, manage cached downloads, and open a track
 * info dialog filled by background metadata tasks.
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

/**
 * Drives one playlist screen. It is the click listener for the transport buttons and the
 * shuffle/repeat indicators, and it receives row taps and context-menu requests from
 * PlaylistAdapter. Playback commands are Intents sent with startService to AudioService, while the
 * bound service object is read directly for state such as position, duration and current item.
 */
public class Audio39298 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    // These activity-based items apply to all instances of the activity.
    private static boolean firstRun = true;
    /**
     * Static helper shared by every instance of the activity, consulted in isHelperEnabled.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate and used to register and unregister all three receivers; onStart relies
     * on onCreate having set it first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so a
     * receiver is registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Index handed to ListNames.getName to build the fallback share text used when no track title
     * is available; -1 is passed on as is.
     */
    int languageIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved under "NeedRefreshAction" so it survives recreation.
     */
    private boolean needsRefresh;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found, and startRefreshAnimation clears it
     * when it could expand the item itself.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable for the track arrays. When true the playlist comes from
     * Audio39298_PlaylistManager (load, expand, save); when false it is built directly from
     * resources in onCreate. onStop and onRestart only talk to the manager when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playing from track 0 once the service is reachable. It is consumed either
     * in onServiceConnected or in refreshPlaylistAdapter, and it loses to autoPlayTrackIndex when
     * both are set.
     */
    private boolean pendingPlaylistStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) should be showing. The dialog's OK button and cancel
     * listener clear it, and it is saved across recreation so onPrepareDialog still fills the
     * view.
     */
    boolean showingTrackInfo;

    /**
     * The metadata task currently running for the track info dialog, or null. It is cancelled when
     * the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that hasNewTrackInfoUrl compares against. It is volatile so a value written on one
     * thread is visible to task callbacks on another, and it is saved and restored with the
     * instance state.
     */
    volatile String lastTrackInfoUrl;
    /**
     * Item whose track info is being fetched. It is parcelled into the saved state, and finding it
     * on restore makes onCreate treat the screen as restoring track info, which drops the playlist
     * load max age to zero.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Only non-null when needsRefresh was true during onCreateOptionsMenu; startRefreshAnimation
     * and stopRefreshAnimation expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2). onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The six trackInfo strings are the dialog's content. showTrackInfo or the metadata listener
     * set them before showDialog(2), and they are saved and restored so a recreated dialog shows
     * the same text; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's ScrollView. It is captured on save, reapplied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;

    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten or blanked, and it is saved so the title
     * reappears after recreation.
     */
    private String statusText;

    /**
     * The playlist shown by the adapter. It is replaced by the service's instance when both
     * describe the same playlist, and by the manager's result when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Track requested by the launching Intent's "AutoPlayTrack" extra; -1 means none. It is read
     * only on a fresh start, then consumed and reset by whichever of onServiceConnected or
     * refreshPlaylistAdapter first sees a bound service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept while permission
     * dialogs or the system settings screen are open, so the request can resume in
     * onRequestPermissionsResult or onActivityResult. A value of -1 in either means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text of the same toast
     * instead of queuing new ones.
     */
    private Toast toast = null;
    private int toolbarBackgroundColor;
    /**
     * Tint for the transport controls, and for the shuffle/repeat indicators while their mode is
     * on; applyThemeColors overwrites the initial value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat while off. applyThemeColors derives it from the toolbar theme
     * and falls back to accentColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Bound player service, taken from the binder on connection and dropped in onDestroy. Every
     * use checks it for null because the binder may yield none.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true between onServiceConnected and unbinding. bindRequested stops onStart
     * from calling bindService again while a bind is still in flight, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader trackInfoCache;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start disabled; track
     * sharing and the share menu action start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the paused-time blink. The blink runnable shows the time when this is true, hides
     * it when false, then flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Background cache reconciliation. onStop cancels it so its loops stop early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so Runnables posted to it run on the main
     * thread; the track info callbacks use it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastDisplayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service already holds, then honours any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName comp, IBinder binder )
        {
            // The binder is expected to be a ServiceBinder. serviceRef.get() can return null,
            // which is why every later use of audioService checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes seek bar, times and buttons straight away from the service's state, since
            // broadcasts only arrive on changes.
            updatePlaybackControls();

            // A service already paused on this same playlist gets the blinking time display
            // restarted, matching the Paused broadcast handling.
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkHelper != null ) {
                    blinkHelper.start();
                }
            }

            // Reconciliation runs only when both exist. If the playlist is still null, pending
            // play requests wait for refreshPlaylistAdapter after the manager delivers it.
            if ( playlist != null && audioService != null ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An idle service gets this playlist with a cleared retry count and auto-resume
                // off, so later play commands refer to it.
                if ( audioServicePlaylist == null || audioServicePlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoResume( false );

                } else if ( playlist.isSamePlaylist( audioServicePlaylist ) ) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so current index, shuffle order and playback state are shared
                    // rather than copied; the adapter switches to it as well.
                    playlist = audioServicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume( false );

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist( audioServicePlaylist );
                    }
                }

                // Always auto-play if requested.
                if (autoPlayTrackIndex >= 0) {
                    // Auto-play wins over a pending start. Both requests are cleared once one has
                    // been acted on, so a later reconnect does not replay them.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistStart = false;

                } else if (pendingPlaylistStart) {
                    playTrack(0);
                    pendingPlaylistStart = false;
                }
            }

            // The indicators read the saved modes from preferences rather than from the service,
            // so they match what the menu shows.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected( ComponentName comp )
        {
            // Only the flag is cleared; audioService keeps its last reference and bindRequested is
            // left as it is.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, used by the context-menu download, delete and progress
     * actions while bound. Without it those actions fall back to service Intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName comp, IBinder binder )
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the cache data file "audio_cache.dat" first, then calls mergeAndDelete with
            // the activity-named file, in that order.
            audioCacheService.changeFile( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Audio39298_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName comp )
        {
            cacheBound = false;
            // trackInfoCache is dropped together with the cache binding.
            trackInfoCache = null;
        }
    };

    /**
     * Asks the shared theme helper whether it is enabled for this activity, passing "none".
     */
    @Override
    protected final boolean isHelperEnabled() {
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39298_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in a fixed order: controls and list first, then saved state, then the
     * playlist, which depends on restored flags, and finally the volume stream, banner ad and
     * theme colours.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Must run before any findViewById below, since those views come from the content layout.
        super.onCreate( savedInstanceState );

        // Set here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39298_activity_title);

        // Music controls
        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with music_controls. NO_ID keeps the inflated layout's own id, so
        // applyColors can later find the controls container by that id.
        if (music_controls != null) {

            // Now inflate the layout and get the music controls.
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View inflated = music_controls.inflate();
            if (inflated == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listeners.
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

        // All these buttons share onClick, which dispatches on the view id.
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setOnClickListener(this);
        }

        ImageButton repeat_indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Before the playlist is initialized.
        boolean restoringTrackInfo;
        // Restoring from saved state. These values are read before the playlist is set up, because
        // restoringTrackInfo changes the load max age below.
        if ( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastTrackInfoUrl = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A parcelled pending item means the progress dialog was open when the state was
            // saved, so it also counts as restoring track info.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // Shows the saved title text at once instead of waiting for a service broadcast.
            statusText = savedInstanceState.getString( "StatusText" );
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The restored refresh flags let the next onCreateOptionsMenu keep the refresh item
            // and restart its animation.
            refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needsRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not auto-play
        // the same track again.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            boolean startFromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        // Always false here; from the launch Intent only autoPlayTrackIndex can trigger playback.
        pendingPlaylistStart = false;

        // When the playlist manager is idle, the playlist is either loaded through it or built at
        // once. When it is busy, the result is awaited through PlaylistManagerReceiver.
        if ( Audio39298_PlaylistManager.isLoadingOrExpanding(this) == false ) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio39298_track_types,
                R.array.Audio39298_track_files);

            if ( playlistExpandable ) {
                needsRefresh = true;
                // A normal start accepts a saved copy up to 86,400,000 ms (24 hours) old; while
                // track info is showing or being restored the max age passed is 0.
                long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist( maxAgeMillisecs );
            }
            else {
                // Non-expandable playlists come straight from the resource arrays with the saved
                // shuffle and repeat modes and this class's name as owner, so the adapter can be
                // filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39298/playlist_341749_214224_39298";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                       R.array.Audio39298_track_files,
                       R.array.Audio39298_track_titles,
                       R.array.Audio39298_track_descriptions,
                       R.array.Audio39298_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else {

            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // value is kept.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39298_track_types,
                    R.array.Audio39298_track_files);

                needsRefresh = playlistExpandable;
            }

            // Show the refresh animation again while the playlist manager is still loading.
            if ( Audio39298_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen even while nothing plays.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        // Records the current display rotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Derives the accent and secondary colours and tints the controls. With -1 the accent comes
     * from the toolbar theme's primary colour, and without a toolbar theme the accent keeps its
     * previous value; any other value becomes the accent. Transport buttons, title and times use
     * the accent, while shuffle and repeat start with the secondary colour.
     */
    private void applyThemeColors( int primaryColor )
    {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 ) {
                primaryColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                accentColor = primaryColor;
            }
        }
        else {
            accentColor = primaryColor;
        }

        // The secondary colour is the toolbar theme's secondary text colour and falls back to the
        // plain accent. Shuffle and repeat use it while off.
        secondaryColor = accentColor;
        // Looked up again so the secondary colour follows whichever accent was settled on above,
        // including a passed-in one.
        int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            Context toolbarContext = ThemeUtils.getThemedContext( this, toolbarTheme );
            secondaryColor = ThemeUtils.getSecondaryColor( toolbarContext, accentColor );
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor( accentColor );
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor( accentColor );
        }

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        // Shuffle and repeat get the secondary colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor( accentColor );
        }
    }

    /**
     * Receives colours supplied from outside the theme. A primary colour other than -1 becomes the
     * controls' background, and the accent is passed on, so an accent of -1 falls back to the
     * theme.
     */
    @Override
    protected final void applyColors( int primaryColor, int accentColor )
    {
        if ( primaryColor != -1 )
        {
            toolbarBackgroundColor = primaryColor;

            // The id resolves to the inflated LinearLayout only because onCreate inflated the stub
            // keeping the layout's id.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor( toolbarBackgroundColor );
            }
        }

        applyThemeColors( accentColor );
    }

    /**
     * Returns "audio_event": the lower-cased display type plus a suffix.
     */
    private static String getAnalyticsEventName() {
        String displayType = "Audio";
        return displayType.toLowerCase() + "_event";
    }

    /**
     * Each start binds the player service, registers the three receivers and refreshes the
     * controls; onStop undoes the binding and registrations.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from being issued while the first connection is still
        // pending.
        if ( serviceBound == false && bindRequested == false ) {
            bindRequested = true;

            // Explicit Intent with the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent svc = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null ) {
            // Player broadcasts handled by AudioServiceReceiver, delivered through the local
            // broadcast manager within the app.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null ) {
            // Outcome broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            // Results of the load, expand and save requests made to Audio39298_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Also runs before the service connects; without a service it shows the idle state.
        updatePlaybackControls();
    }

    /**
     * Coming back from stopped, an expandable playlist re-syncs with the manager. An EXPANDED
     * status triggers another expansion, and a SAVED one a load accepting copies up to one day
     * old; other statuses are left alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Audio39298_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                requestExpandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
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
     * Saves the list scroll position and playlist state whenever the screen leaves the foreground,
     * and resets retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Reloads the banner after the base class has refreshed its ads.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    /**
     * Undoes onStart's binding and registrations, saving first if needed and clearing view caches
     * afterward.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Audio39298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only a connected service. Both flags are cleared so the next onStart binds
        // again.
        if ( serviceBound ) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups next time. With seekBar null,
        // progressUpdater stops re-posting itself and position broadcasts are ignored.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears refreshPending, so a stopped screen keeps no
        // pending animation.
        stopRefreshAnimation();
    }

    /**
     * Cancels the metadata task and drops references before super, so no callback works on a
     * destroyed activity's state; the blink timer is stopped too.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only written when a fetch is pending; its presence on restore is what marks track info
        // as being restored.
        if ( pendingTrackInfoItem != null ) {
            state.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }
        state.putString( "LastBad7Html", lastTrackInfoUrl );
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll position comes from the live dialog view only while the dialog shows;
        // otherwise the key is absent and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        state.putString( "TrackInfoTitle", trackInfoTitle );
        state.putString( "TrackInfoAlbum", trackInfoAlbum );
        state.putString( "TrackInfoArtist", trackInfoArtist );
        state.putString( "TrackInfoYear", trackInfoYear );
        state.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        state.putString( "TrackInfoDescription", trackInfoDescription );

        state.putBoolean( "StartProgressWhenActionReady", refreshPending );
        state.putBoolean( "NeedRefreshAction", needsRefresh );
        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        state.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist and then save it. The descriptor playlist
     * is placed on the manager before startService, since the manager takes the playlist from
     * there, while resource array ids, file name and save flag travel as extras. The refresh
     * animation then starts, or is marked pending if the menu item does not exist yet.
     */
    private void requestExpandPlaylist()
    {
        // Context.startService() allows the Service to execute when this activity is Stopped
        Intent svc = new Intent( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39298_PlaylistManager.class );
        // Only path, load mode, modes and owner are set; the tracks come from the resource arrays
        // passed as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39298/playlist_341749_214224_39298";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39298_PlaylistManager.setCurrentPlaylist( builder.build() );
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39298_track_files );
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39298_track_titles );
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39298_track_descriptions );
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39298_track_types );

        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39298_playlist.json");
        // Tells the manager to write the result to the playlist file, which is why the EXPANDED
        // handler does not save again.
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( svc );

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list and honours pending play requests. The first call creates
     * the adapter and later calls only swap its playlist; the scroll position comes from
     * "listIndex", written by savePlaylistPosition.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio39298 ) );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist( playlist );
            }
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int firstVisiblePosition = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( firstVisiblePosition );
            }
        }

        // Pending requests only play when the service is stopped, or paused on a different
        // playlist, so a track already playing or paused on this list is not restarted.
        if ( playlist != null && audioService != null ) {
            boolean isCurrentPlaylist = false;

            if ( autoPlayTrackIndex >= 0 ) {
                isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) )
                {
                    playTrack(autoPlayTrackIndex);
                }

                // The auto-play request is consumed even when playback was not started.
                autoPlayTrackIndex = -1;
            }
            else if ( pendingPlaylistStart ) {
                isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) )
                {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so pendingPlaylistStart needs no clearing.
                return;
            }

            pendingPlaylistStart = false;
        }
    }

    /**
     * Row tap from the adapter; negative indexes are ignored.
     */
    @Override
    public final void onItemClick( int itemIndex )
    {
        if ( itemIndex < 0 ) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getString(R.string.Audio39298_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39298");
    }

    /**
     * Selects the track and sends the service a play command for it. The item is taken from the
     * adapter, so without an adapter, an item at that index or a bound service nothing is sent,
     * even though the playlist's current index has already moved.
     */
    private void playTrack( int itemIndex )
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = null;
        if ( adapter != null ) {
            audioItem = (AudioItem) adapter.getItem(itemIndex);
        }

        if ( audioItem != null && audioService != null ) {
            // Hands over the playlist and resets retry and auto-resume, the same preparation used
            // on connect.
            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            audioService.setAutoResume( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemIndex);

            // startService rather than only binding keeps playback running after this screen
            // unbinds in onStop.
            startService(intent);

            // Clearing the cached title view makes updatePlaybackControls re-read the title from
            // the service.
            trackTitleView = null;

            // When not yet bound, binds with the same Intent so onServiceConnected updates the
            // controls later.
            if ( !serviceBound ) {
                bindRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * One preferences file for player options, holding "REPEAT_MODE" and "PLAYLIST_MODE" as enum
     * names.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences( "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator and saves the
     * choice. commit writes synchronously so getRepeatMode reads the new value at once. A null or
     * empty message shows no toast, as when called from the menu.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getPlayerPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlists. Choosing SHUFFLE
     * reshuffles the activity's playlist; turning it off only sets the mode here and does not
     * reorder anything.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
    {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if ( audioService != null ) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the
                // activity's. After onServiceConnected adopts the service's instance both fields
                // refer to one object, so the order already matches and it is shuffled once; with
                // no activity playlist it is always shuffled.
                boolean differentPlaylists = playlist != null ? audioServicePlaylist.hasSameOrder(playlist) == false : true;
                if (differentPlaylists) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getPlayerPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name() );
                prefsEditor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf never returns null, so the fallbacks
     * to playlist, service and OFF apply only when the preferences object is null, and a stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if ( prefs != null ) {
            repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if ( prefs != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the playback state and the current track in this
     * activity's own preferences. NO_POSITION, returned when no row is fully visible, for instance
     * with an empty list, is stored as 0. refreshPlaylistAdapter scrolls back to the stored row.
     */
    private void savePlaylistPosition()
    {
        if ( layoutManager != null ) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION ) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if ( prefsEditor != null ) {
                    prefsEditor.putInt( "listIndex", firstCompletelyVisibleItemPosition );
                    if ( playlist != null) {
                        prefsEditor.putString( "playerState", playlist.playbackState.name() );
                        prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. Share is either forced onto the toolbar as an icon or removed.
     * Refresh stays only for expandable playlists, and its item is remembered so a pending
     * animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareOptionEnabled ) {
            MenuItem nameItem = menu.findItem( R.id.share );
            if ( nameItem != null ) {
                nameItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( nameItem != null ) {
                    nameItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    nameItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        if ( needsRefresh ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshPending ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Returns the base class's createOptionsMenu result for the same inflater and menu.
        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the saved shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null ) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if ( shuffleSubmenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleSubmenuItem = shuffleSubmenu.findItem( menuId );
                if ( shuffleSubmenuItem != null ) {
                    shuffleSubmenuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if ( repeatSubmenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Off is the default menu item.
                int menuId = R.id.repeat_mode_off;

                switch ( repeatMode ) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem repeatSubmenuItem = repeatSubmenu.findItem( menuId );
                if ( repeatSubmenuItem != null ) {
                    repeatSubmenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow actions. Items that leave handled false, including both
     * shuffle entries, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
        case R.id.refresh:
            // Saves the scroll position first so the list can return to the same row after the
            // expanded playlist arrives.
            savePlaylistPosition();
            requestExpandPlaylist();

            getAnalyticsEventName();
            getString( R.string.Audio39298_activity_title );
            Analytics.trackEvent( "Audio", "Refresh", "Audio39298" );
            // Logged twice, once with and once without the activity label.
            Analytics.trackEvent( "Audio", "Refresh", null );

            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;

        case R.id.repeat_mode_off:
            // The repeat entries only act while a playlist is present.
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
            break;

        case R.id.goto_current_track:
        {
            // This entry always shows the no-current-track toast.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.share:
        {
            // Share text: with a service track, the "listening to" string around the now-playing
            // text unless that is the no-track text, followed by the URI for remote items;
            // otherwise the playlist's current item; failing both, the list name. Example:
            // now-playing "Track 1" on a remote item gives the formatted text, a space and the
            // URI.
            String nowPlaying = "";
            if ( audioService != null && audioService.hasTrack() ) {
                String trackTitle = audioService.getNowPlayingText();
                if ( trackTitle != null && trackTitle.length() > 0 ) {
                    if ( trackTitle.equals( getString( R.string.no_track ) ) == false ) {
                        nowPlaying = getString( R.string.listening_to, trackTitle );
                    }
                }

                AudioItem currentAudioItem = audioService.getCurrentItem();
                if ( currentAudioItem != null && currentAudioItem.isRemote() ) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentAudioItem.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                nowPlaying = getNowPlayingText( playlist.getCurrentItem() );
            }

            if ( nowPlaying.length() == 0 ) {
                nowPlaying = getString( R.string.listening_to, ListNames.getName(this, languageIndex) );
            }

            Intent shareIntent = new Intent( Intent.ACTION_SEND );
            shareIntent.setType( "text/plain" );
            shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
            startActivity( shareIntent );

            handled = true;
            break;
        }

        // Stop goes through the service's stop action when bound; the item counts as handled
        // either way.
        case R.id.stop:
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * True only when both exist and the service holds the same playlist. Most UI updates are gated
     * on it so playback from another list leaves this screen alone.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Fills a row's context menu. The group id says which action an entry is, and the item id
     * carries the row index, which onContextItemSelected reads back as the track position. The
     * header is the track title, or a generic title when the item is missing.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int itemIndex )
    {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires the device to have telephony.
            if ( ringtoneEnabled && hasTelephony() ) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if ( notificationEnabled ) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmEnabled ) {
                menu.add( 3, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareEnabled ) {
                menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Dispatches a context entry by group id, using the item id as the track index; an item id of
     * -1 goes to the base class, as do unknown groups. Groups 1 to 3 start the sound-setting
     * permission chain, 4 shares, 6 opens track info, and the other groups drive downloads, cache
     * entries and playback of that track.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean isHandled = false;

        int position = item.getItemId();
        if ( position != -1 ) {
            Intent intent = null;
            AudioItem audioItem = null;

            switch ( item.getGroupId() ) {
            case 1:
                if ( ringtoneEnabled ) {
                    // Permission to write system settings must exist before storage permission is
                    // asked; otherwise the user is sent to the settings screen first and the chain
                    // resumes in onActivityResult.
                    if ( canWriteSettings() ) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if ( shareEnabled ) {
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            // Share text for that row, falling back to the list name when it is
                            // empty.
                            String nowPlaying = getNowPlayingText( audioItem );
                            if ( nowPlaying.length() == 0 ) {
                                nowPlaying = getString( R.string.listening_to, ListNames.getName(this, languageIndex) );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ( intent != null ) {
                        startActivity( intent );
                    }
                }
                break;

            case 6:
                if ( playlist != null ) {
                    audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        // The item is stored and dialog 3 is shown; onPrepareDialog then starts
                        // fetching the info for that item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if ( playlist != null ) {
                    audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        // Download-then-play applies only to downloadable items that are not live
                        // streams.
                        if ( audioItem.isDownloadable() && audioItem.type.isLiveStream() == false )
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents with the same request code and an equal
                            // Intent are the same one, and differing extras alone do not tell them
                            // apart.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The play Intent fired after the download: track index, player type
                            // 0, playlist id, the manager's action prefix, an optional title, and
                            // a PendingIntent that reloads the saved playlist file.
                            Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                            if ( currentPlaylist != null ) {
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39298_PlaylistManager.getActionPrefix() );

                            if (title != null && !title.isEmpty() ) {
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio39298_PlaylistManager.createLoadIntent(this, "Audio39298_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if ( pendingIntent != null ) {
                                // A bound cache service takes the download directly; otherwise the
                                // same request goes out as a DOWNLOAD Intent with autoplay set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);

                                } else {
                                    // Download the file.
                                    intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getString(R.string.Audio39298_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39298");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if ( playlist != null ) {
                    audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        if ( audioItem.isDownloadable() && audioItem.type.isLiveStream() == false )
                        {
                            // Plain download with no play Intent, either directly or through a
                            // DOWNLOAD Intent with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Download the file without playing it.
                                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without one this entry does nothing.
                if ( playlist != null && audioCacheService != null ) {
                    audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both play the track the same way as a row tap.
                playTrack(position);
                getAnalyticsEventName();
                getString(R.string.Audio39298_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39298");
                break;

            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getString(R.string.Audio39298_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39298");
                break;

            case 16:
                // Pause and stop apply only when the service is on this playlist and the row is
                // its current track.
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume( false );

                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case 17:
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume( false );

                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case 18:
                if ( audioService != null && playlist != null ) {
                    // A local variable named like the needsRefresh field; the field itself is not
                    // touched here.
                    boolean needsRefresh = false;

                    // For the service's current track it seeks to 0 and the stored progress
                    // resets; for other tracks only the stored progress resets, which needs the
                    // cache service. The rows are then redrawn so the shown progress updates.
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress2( playlist.getUri(position), 0 );
                        }
                        needsRefresh = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setProgress2( playlist.getUri(position), 0 );
                        needsRefresh = true;
                    }

                    if ( needsRefresh ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if ( playlist != null ) {
                    audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        if (audioCacheService != null) {
                            // Deletes through the bound cache service, or through a DELETE Intent
                            // when not bound.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Delete the file from the cache.
                            intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Returns directly, so isHandled is never set for unknown groups.
                return super.onContextItemSelected(item);
            }

            isHandled = true;
        }
        else {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. The type doubles as the
     * permission request code (1, 2 or 3), which onRequestPermissionsResult maps back. If already
     * granted, the type is mapped to a RingtoneManager constant and the pending values are
     * cleared; otherwise they stay set until the request or dialog resolves.
     */
    private void requestRingtonePermission( int type, int itemIndex )
    {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString( R.string.file_save_permission_request );

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the explanation abandons the request.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is pendingPermissionType, which equals the type
                            // stored above.
                            ActivityCompat.requestPermissions( Audio39298.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                            break;

                        default:
                        // Any button other than the positive one abandons the request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                };

                showPermissionDialog( message, clickListener, cancelListener );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );

                // The callback method gets the result of the request.
                return;
            }
        }
        // Permission already granted.
        else {
            // Types outside 1 to 3 do nothing here but still clear the pending values.
            switch ( type )
            {
            case 1:
                setAudioAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                setAudioAsSound( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                setAudioAsSound( itemIndex, RingtoneManager.TYPE_ALARM );
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        alertDialogBuilder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Finishes the storage permission request. Codes 1 to 3 set the sound for the remembered track
     * when the first result is granted, and an empty result array means the request was cancelled.
     * The pending values are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                // Permission granted
                setAudioAsSound( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
            }
            break;

        case 2:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                // Permission granted
                setAudioAsSound( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;

        case 3:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                // Permission granted
                setAudioAsSound( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
            }
            break;

        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of setting a sound: explains the need and opens the system write-settings screen
     * for this package with request code 50. The pending values stay set so onActivityResult can
     * continue to the storage step.
     */
    private void requestWriteSettingsPermission( int type, int itemIndex )
    {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;

        String message = getString( R.string.write_settings_permission_request );

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        };

        showPermissionDialog( message, clickListener, cancelListener );
    }

    /**
     * Below API 23 (M) there is no runtime grant for system settings, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * Fills and shows the track info dialog for a stream item. It may be called from a task
     * callback, so the dialog work is posted to the main handler while the task and pending item
     * are cleared at once. The title gains the current song title after two line separators when
     * one exists, and a status block lists listener counts and bitrate.
     */
    void showTrackInfo( AudioItem audioItem, ShoutcastInfo shoutcastInfo )
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( mainHandler != null )
        {
            mainHandler.post( new Runnable() {
                @Override
                public void run()
                {
                    // Dismisses the progress dialog (id 3) and removes it, so the next request
                    // creates a fresh one.
                    removeDialog(3);

                    String linSep = System.getProperty("line.separator");

                    // The comparison with the object from empty() is by reference, so only that
                    // very instance counts as having no info.
                    if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() ) {

                        if ( shoutcastInfo.getSongTitle().length() > 0 ) {
                            trackInfoTitle = audioItem.title + linSep + linSep + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status picks the online string and zero the offline one; the
                        // remaining lines format current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = getString( shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + linSep
                            + getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners ) + linSep
                            + getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners ) + linSep
                            + getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners ) + linSep
                            + getString( R.string.metadata_bitrate, shoutcastInfo.bitrate );
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // The analytics label depends on whether the item's URL differs from
                    // lastTrackInfoUrl.
                    if ( hasNewTrackInfoUrl( audioItem.uri ) ) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastTrackInfoUrl.
     */
    private boolean hasNewTrackInfoUrl( String url )
    {
        return url != null && ! url.equals( lastTrackInfoUrl );
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
     * while fetching it. The activity keeps each dialog until removeDialog, and onPrepareDialog
     * runs before every show.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
        case 2: // track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Cancelling and OK both mark the dialog as closed, so it is not reopened after
            // recreation.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    showingTrackInfo = false;
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this )
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, clickListener)
                .setOnCancelListener(cancelListener);
            dialog = dialogBuilder.create();
            break;

        case 3: // get track info dialog
            ProgressDialog progressDialog = new ProgressDialog( this );
            dialog = progressDialog;
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            // Cancelling during a fetch cancels the task and removes the dialog; without a running
            // task the cancel only dismisses it.
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if ( trackInfoTask != null ) {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog( 3 );
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog( id );
            break;
        }

        return dialog;
    }

    /**
     * Prepares a managed dialog before each show: for 2 it copies the trackInfo strings into the
     * view, for 3 it starts fetching info for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
        case 2:
            // Each section shows its heading, divider and text only when its string is non-empty,
            // and hides all three otherwise.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView textView;
                View line;
                View heading;

                textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( textView != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        textView.setText( trackInfoTitle );
                    }
                    else {
                        // Falls back to the no-title string when the title is null or empty.
                        textView.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            // Posted so scrollTo runs after the new text has been laid out and the
                            // scroll range is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                }
                else {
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
            break;

        case 3:
            // Kept in a final local because the listeners below still need it after the field is
            // cleared.
            final AudioItem audioItem = pendingTrackInfoItem;
            if ( audioItem != null )
            {
                // Live streams are queried only for a URL that hasNewTrackInfoUrl accepts;
                // otherwise the dialog opens at once with empty stream info.
                if ( audioItem.type.isLiveStream() ) {

                    if ( hasNewTrackInfoUrl( audioItem.uri ) ) {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo( ShoutcastInfo shoutcastInfo )
                            {
                                showTrackInfo( audioItem, shoutcastInfo );
                            }

                            // On a failed stream query the progress dialog is closed on the main
                            // thread and no info dialog appears.
                            @Override
                            public void onError( String url, int code )
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if ( mainHandler != null )
                                {
                                    mainHandler.post( new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            Analytics.trackEvent("Audio", "Show Track Info", "Error (Shoutcast XML)");
                                        }
                                    });
                                }
                            }
                        };

                        trackInfoTask = new StreamInfoTask( new Audio39298$16( this, audioItem ) );
                        // Runs the stream info task on the item's URI.
                        trackInfoTask.execute( audioItem.uri );
                    }
                    else {
                        showTrackInfo( audioItem, ShoutcastInfo.empty() );
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;

                    // Local files and assets go through a metadata task; this listener builds the
                    // dialog text from the returned tags.
                    MetadataListener listener = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            // A null result is handled as a read error.
                            if (metadata == null) {
                                onFileInfoError(null);
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);

                            // Entries 1 to 3 feed the title suffix and entries 5 to 7 the separate
                            // sections. Example: title "Track", album "Book", artist "Reader" and
                            // no year give "Track (Book, Reader)"; with only a year "Y" the title
                            // becomes "Track (Y)".
                            String [] lines = { audioItem.title, metadata.album, metadata.artist, metadata.year, "", metadata.artist, metadata.album, metadata.year, "" };
                            trackInfoTitle = lines[0];
                            boolean hasAlbum = (lines[1] != null) && (lines[1].length() > 0);
                            boolean hasArtist = (lines[2] != null) && (lines[2].length() > 0);
                            boolean hasYear = (lines[3] != null) && (lines[3].length() > 0);

                            if ( hasAlbum || hasArtist || hasYear )
                            {
                                trackInfoTitle += " (";

                                if ( hasAlbum ) {
                                    trackInfoTitle += lines[1];
                                    if ( hasArtist ) {
                                        trackInfoTitle += ", " + lines[2];
                                    }
                                    if ( hasYear ) {
                                        trackInfoTitle += ", " + lines[3];
                                    }
                                }
                                else if ( hasArtist ) {
                                    trackInfoTitle += lines[2];
                                    if ( hasYear ) {
                                        trackInfoTitle += ", " + lines[3];
                                    }
                                }
                                else if ( hasYear ) {
                                    trackInfoTitle += lines[3];
                                }

                                trackInfoTitle += ")";
                            }

                            // lines[4] is not used.
                            trackInfoArtist = lines[5];
                            trackInfoAlbum = lines[6];
                            trackInfoYear = lines[7];

                            // lines[8] is not used.
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            showDialog(2);

                            if (hasNewTrackInfoUrl( audioItem.uri ))
                            {
                                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                            }
                            else {
                                Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                            }
                        }

                        // Clears the task state and closes the progress dialog on the main thread.
                        public void onFileInfoError( TrackMetadata metadata )
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        Analytics.trackEvent("Audio", "Show Track Info", "Error (local file)");
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened as file descriptors; other items pass their URI to
                    // FileInfoTask.
                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            // The audio item contains a path relative to the assets folder.
                            // Prepend the playlist folder so that we can open the correct asset.
                            String audioFile = audioItem.uri;

                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder leaves the URI unchanged.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                audioFile = playlist.folder + "/" + audioFile;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for instance when it is stored compressed.
                            AssetFileDescriptor assetFd = getAssets().openFd(audioFile);
                            trackInfoTask.execute(assetFd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // The failure path clears the task state and posts the follow-up to
                            // the main handler.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Audio39298$18(this, audioItem));
                            }
                        }

                    }
                    else {
                        trackInfoTask = new FileInfoTask(listener);
                        trackInfoTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is closed with a toast.
                if ( mainHandler != null )
                {
                    mainHandler.post(new Audio39298$19(this));
                }

                // Logged when dialog 3 is prepared with no pending item.
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Handles the return from the write-settings screen (request code 50). If the grant is now
     * present and a request is pending, the storage permission step follows; if not, the request
     * is dropped. Every result also goes to the base class.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
        case 50:
            if ( canWriteSettings() ) {
                if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
                    requestRingtonePermission( pendingPermissionType, pendingPermissionTrack );
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * With no TelephonyManager the device counts as having telephony; a phone type of NONE, as on
     * devices without a cellular radio, counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of setting a sound: checks external storage, the index and the item, then hands
     * the item, playlist folder and RingtoneManager type to SetRingtoneService. Live streams are
     * refused, and ringtones need telephony; each failure shows a toast.
     */
    private void setAudioAsSound( int position, int type )
    {
        // Check whether external storage is mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;

            if ( playlist != null ) {

                if ( playlist.isValidIndex(position) ) {
                    audioItem = playlist.getItem( position );
                }

                if ( audioItem != null )
                {
                    if ( audioItem.type.isLiveStream() ) {

                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSetTypeName( type ) ), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {

                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service reports back through the broadcasts SetRingtoneReceiver
                        // listens for.
                        Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
                        setRingtoneIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem );
                        setRingtoneIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        setRingtoneIntent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( setRingtoneIntent );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSetTypeName( type ) ), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for error toasts. Any value other than the three RingtoneManager
     * constants throws, and every caller here passes one of them.
     */
    private String getSetTypeName( int type )
    {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString( R.string.ringtone );
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound );
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound );
            break;

        default:
            throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return typeName;
    }

    /**
     * Builds the "listening to" text for an item. A non-empty title gains a bracketed album,
     * artist and year list, and remote items add a space and the URI; with no title the URI alone
     * is used. Example: title "Intro", artist "Reader" on a remote item gives "Intro (Reader)", a
     * space and the URI. With neither title nor URI the format receives an empty string.
     */
    private String getNowPlayingText( AudioItem audioItem )
    {
        String nowPlaying = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasAlbum || hasArtist || hasYear ) {
                    String details = title + " (";
                    if ( hasAlbum ) {
                        details += album;
                        if ( hasArtist ) {
                            details += ", " + artist;
                        }
                        if ( hasYear ) {
                            details += ", " + year;
                        }
                    }
                    else if ( hasArtist ) {
                        details += artist;
                        if ( hasYear ) {
                            details += ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        details += year;
                    }
                    title = details + ")";
                }

                if ( audioItem.isRemote() ) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    nowPlaying = title;
                }
            }
            else {
                String uri = audioItem.uri;
                if ( uri != null && uri.length() > 0 ) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString( R.string.listening_to, nowPlaying );
    }

    /**
     * Handles the control bar. Play sends the current index, or 0 without a playlist, to the
     * service. Previous and next go through the service when it plays this list; otherwise they
     * only move the local current index and redraw the rows without starting playback.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null ) {
            int id = view.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;

                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getAnalyticsEventName();
                    getString( R.string.Audio39298_activity_title );
                    Analytics.trackEvent( "Audio", "Play", "Audio39298" );
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
            }
            else if ( id == R.id.prev ) {
                if ( isPlayingCurrentPlaylist() ) {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlayingCurrentPlaylist() ) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch ( repeatMode ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Carries the service's current track over to a new playlist object for the same playlist,
        // then gives it to the service. Both the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers
        // call it right after replacing playlist.
        if ( audioService != null && newPlaylist != null ) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ( audioServicePlaylist != null ) {
                Playlist.sync();
                // When the service's playlist still matches the activity's, no index needs moving.
                // Otherwise the new playlist must be the same playlist, or the method returns
                // without handing anything over.
                if ( !audioServicePlaylist.matches( playlist ) ) {
                    if ( !audioServicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }

                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is still the one playing;
                    // otherwise the playing item is looked up in the new playlist by equality,
                    // then by URI. Example: service index 4 no longer holds the playing item,
                    // which sits at 7 in the new list, so index 7 is selected.
                    if ( currentIndex == -1 || !AudioItem.areSame( audioServicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            currentIndex = newPlaylist.indexOf( currentItem );
                            if ( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( currentIndex ) ) {
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }
                // The service's playback state is copied whenever the service had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service without a playlist receives the new one directly.
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives SetRingtoneService outcome broadcasts; neither action does any work here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the
     * activity's, gets the saved modes, is handed to the service and shown; a missing saved copy
     * triggers expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

                // Worked out before playlist is replaced, so the service is compared with the old
                // playlist; true when the service has no playlist, false without a service.
                boolean isCurrentPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through its static current playlist rather than
                // in the Intent.
                Playlist tempPlaylist = Audio39298_PlaylistManager.getCurrentPlaylist();
                if ( tempPlaylist != null ) {
                    playlist = tempPlaylist;

                    // Apply the saved repeat and shuffle modes to the received playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Save the playlist.
                    savePlaylist();

                    // Hands the new object to the service even when syncServicePlaylist returned
                    // early, as long as the service was on the old playlist or had none.
                    if ( isCurrentPlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    updatePlaybackControls();

                    // Restarts the blink when the service is paused on this playlist.
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkHelper != null ) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No saved copy was loaded, so the playlist is expanded from the resource arrays
                // instead.
                requestExpandPlaylist();
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ){

                boolean isCurrentPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio39298_PlaylistManager.getCurrentPlaylist();
                if ( tempPlaylist != null ) {
                    playlist = tempPlaylist;

                    // Apply the saved repeat and shuffle modes to the received playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // No save follows here, because the expand request already asked the manager
                    // to save after expanding.
                    if ( isCurrentPlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }
                // Stops the animation even when no playlist was published.
                stopRefreshAnimation();
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {

            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String errorStatus = intent.getStringExtra( "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS" );
                // valueOf throws for a name that is not a PlaylistStatus constant; a missing extra
                // yields null and nothing happens.
                PlaylistStatus playlistStatus = errorStatus != null ? PlaylistStatus.valueOf( errorStatus ) : null;

                if ( playlistStatus != null ) {
                    switch ( playlistStatus ) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the control bar and rows, but only while the service is on
     * this playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Determine if the currently playing item is in this playlist.
            // If not, return.
            if ( ! isPlayingCurrentPlaylist() ) {
                return;
            }

            if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateStr = intent.getStringExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE" );
                intent.getIntExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0 );

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateStr );
                switch ( state )
                {
                case Stopped:

                    // Resets the seek bar and time, shows the play button and stops the blink. A
                    // track title is blanked, while the no-track text is left in place.
                    if ( seekBar == null ) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    showCurrentTimeText();

                    if ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false ) {
                        setTrackTitle("");
                    }

                    break;

                // Takes the title from the service and shows the pause button early, since
                // playback is about to start.
                case Preparing:
                    if ( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTimeText();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    break;

                case Playing:

                    // updatePlaybackControls also schedules the one-second progress updates.
                    updatePlaybackControls();

                    updatePlayPauseButtons(true);
                    showCurrentTimeText();
                    break;

                case Paused:

                    updatePlayPauseButtons(false);
                    // The paused time blinks until showCurrentTimeText or onDestroy stops it.
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }

                    break;
                }

                // Every state change redraws the rows so per-row playback markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals( action ) ) {

                // Position broadcasts only apply while the seek bar is cached; onStop clears it.
                if ( seekBar != null ) {

                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String seekPositionStr = TimeFormatter.format( seekPosition );
                    setCurrentTime(seekPositionStr);
                }
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

                String nowPlayingText = intent.getStringExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes the no-track string. While stopped, new text is blanked
                // unless the title already shows no-track.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false ) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals( action ) ) {
                // Do nothing.
            }
            else if ( "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action) ) {

                // The error message replaces the track title until the next title change.
                String errorMessage = intent.getStringExtra( "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Background pass over every track of the activity's playlist that reconciles the cache
     * service's records with files on disk and with what the player is doing, then redraws the
     * rows if anything changed. It reads activity fields from the worker thread and checks
     * isCancelled on every loop pass, so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio39298 activity;

        @Override
        protected final Object doInBackground( Object[] objects )
        {
            boolean hasChanged = false;

            // Needs both a playlist and the cache service; otherwise it reports no change.
            if ( activity.playlist != null && activity.audioCacheService != null ) {

                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null ) {

                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

                    AudioItem currentAudioItem;
                    // For another playlist, AudioItem.empty() is used as the current item, so
                    // isCurrentAudioItem only holds for a track that isSameAs accepts against that
                    // empty item.
                    if ( isCurrentPlaylist ) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {

                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {

                            final String audioFile = audioItem.uri;

                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.isTracked(audioFile)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                                // A record flagged as cached whose file is gone, or any cached
                                // record while caching is disabled, loses the flag. Example:
                                // cacheEnabled false makes fileExists false, so the flag is
                                // cleared even if the file is still on disk.
                                if (cacheItem.cached) {

                                    boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists();

                                    if ( !fileExists ) {
                                        activity.audioCacheService.setFlag( audioFile, false );
                                        hasChanged = true;
                                    }
                                }
                                else {
                                    // A downloaded record without the flag gets it if its file
                                    // exists, or is reset to NONE if not; both outcomes count as a
                                    // change.
                                    if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

                                        boolean fileExists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ).exists();

                                        if ( fileExists ) {
                                            activity.audioCacheService.setFlag( audioFile, true );
                                        }
                                        else {
                                            activity.audioCacheService.setStatus( audioFile, CacheItem.CacheState.NONE );
                                        }

                                        hasChanged = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued records start downloading when auto-download is on, for
                                // downloadable non-live items only.
                                if ( autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( audioItem.isDownloadable() && audioItem.type.isLiveStream() == false ) {
                                        activity.audioCacheService.download( audioItem.uri );
                                    }
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! isCurrentPlaylist || ! isCurrentAudioItem) ) {
                                    activity.audioCacheService.setStatus( audioFile, CacheItem.CacheState.STOPPED );
                                    hasChanged = true;
                                }
                            }

                            // The current track's record takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state
                            // continue skips the write.
                            if ( isCurrentPlaylist && isCurrentAudioItem ) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(audioFile, cacheState);
                                hasChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the file checks run; play states are left as
                    // they are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i ) {

                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if ( audioItem != null ) {
                            final String audioFile = audioItem.uri;

                            if (activity.audioCacheService.isTracked(audioFile)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                                if (cacheItem.cached) {

                                    boolean fileExists = cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(audioFile, false);
                                        hasChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean fileExists = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (fileExists) {
                                            activity.audioCacheService.setFlag(audioFile, true);
                                        } else {
                                            activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                        }

                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean( hasChanged );
        }

        @Override
        protected final void onPostExecute( Object o )
        {
            Boolean hasChanged = (Boolean) o;
            // Redraws only when the task ran to completion and something changed.
            if ( isCancelled() == false && hasChanged ) {

                if ( activity.recyclerView != null ) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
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
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshPending
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        refreshPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. They are live only when the
     * service plays this playlist; otherwise everything resets to zero and the no-track title, and
     * the rows are redrawn. The seek bar is looked up afresh on each call, since onStop drops it.
     */
    private void updatePlaybackControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingCurrentPlaylist() ) {

                seekBar.setEnabled( true );

                if ( audioService.hasTrack() ) {

                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when the title view is not cached, no text is
                    // set, or it shows no-track, so an error message set meanwhile survives.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means no known position and shows as 0 and "0:00"; a duration of -1
                    // likewise shows "0:00".
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTime(TimeFormatter.format( position ));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        setTotalTime( TimeFormatter.format( duration ) );
                    }
                    else {
                        setTotalTime( "0:00" );
                    }

                    if ( audioService.isPlaying() ) {
                        // The first progress tick runs one second later; progressUpdater then
                        // re-posts itself while playback continues.
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser ) {
                        if ( fromUser && audioService != null ) {
                            if ( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime( TimeFormatter.format( position ) );
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else {
                seekBar.setEnabled( false );
                seekBar.setProgress(0);
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                showCurrentTimeText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMillisecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillisecs )
    {
        // Context.startService() allows the Service to execute when this activity is Stopped
        Intent svc = new Intent( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.action.LOAD", null, this, Audio39298_PlaylistManager.class );
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39298_playlist.json");
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );

        startService( svc );
    }

    /**
     * Asks the manager to write the playlist to the playlist file; the outcome arrives as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        // Context.startService() allows the Service to execute when this activity is Stopped
        Intent svc = new Intent( "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.action.SAVE", null, this, Audio39298_PlaylistManager.class );
        svc.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39298_playlist.json");
        // the current playlist is used when saving.
        Audio39298_PlaylistManager.setCurrentPlaylist( playlist );

        startService( svc );
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and with the service on
     * this playlist.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( showPause ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unmatched mode reset the shuffle icon and use the secondary colour;
     * SHUFFLE only retints it with the accent.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffle_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffle_indicator != null ) {
            switch ( shuffleMode )
            {
            default:
            case SEQUENTIAL:
                shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle_indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;

            case SHUFFLE:
                shuffle_indicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    /**
     * Repeat-one has its own icon. OFF and ALL_TRACKS share the plain repeat icon and differ only
     * in colour: secondary for OFF, accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView repeat_indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeat_indicator != null ) {
            switch ( repeatMode )
            {
            default:
            case OFF:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;

            case ONE_TRACK:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat_indicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                break;

            case ALL_TRACKS:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                repeat_indicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    /**
     * Ignores empty text. The toast is created once with blank text and then reused for every
     * message.
     */
    private void showToast( String toastMessage )
    {
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null) {
                toast.setText( toastMessage );
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it; when the view is missing the text is dropped silently.
     */
    private void setTotalTime( String time )
    {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( time );
        }
    }

    /**
     * Same lazy lookup as setTotalTime; unlike seekBar and trackTitleView, this cached view is not
     * dropped in onStop.
     */
    private void setCurrentTime( String time )
    {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }

    /**
     * Stores the text in statusText before the view is touched, so saved state and no-track checks
     * see it even without a view. The view is looked up again after onStop or playTrack drops it.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Stops the blink and forces the time visible, but only once the time view has been cached.
     */
    private void showCurrentTimeText()
    {
        if ( blinkHelper != null ) {
            if ( currentTimeView != null ) {
                blinkHelper.stop();
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Field initialisers run during construction, before onCreate, so this timer exists by the
     * time any lifecycle method uses it although it is declared last. Each run flips the
     * visibility of the current time.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null ) {
                // Example: starting with timeBlinkOn false, the first run hides the time and sets
                // the flag true, and the second run shows it again.
                if ( timeBlinkOn ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Per-second progress loop started by updatePlaybackControls. It re-posts itself only while
     * the service reports playing and the seek bar is cached, so pausing, stopping or onStop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if ( audioService == null ) {
                return;
            }

            if ( seekBar != null ) {
                int currentPosition = audioService.getPosition();
                // -1 means no position; the seek bar then gets -1 and the label "0:00".
                if ( currentPosition != -1 ) {
                    seekBar.setProgress( currentPosition );
                    setCurrentTime( TimeFormatter.format( currentPosition ) );
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime( "0:00" );
                }

                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };
}
