/*
 * Runs an audio playlist screen: it obtains a playlist, lists it in a RecyclerView, and drives the
 * bound AudioService with start intents while querying it directly for position, state and
 * now-playing text. onStart binds the playback service and registers three local broadcast
 * receivers that onStop unregisters, and the service connection callback reconciles the service's
 * playlist with the activity's before any requested auto-play runs. Expandable playlists are
 * loaded, expanded and saved by Audio39252_PlaylistManager, which hands results back through its
 * static current playlist and PlaylistManagerReceiver; other playlists are built directly from
 * resource arrays in onCreate. Shuffle and repeat modes live in shared preferences and are pushed
 * to both the activity's and the service's playlists. Context menu selections are dispatched to a
 * track info dialog, sharing, ringtone setting behind two permission steps, and download cache
 * actions.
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
 * The activity is the click listener for the player buttons and implements both PlaylistAdapter
 * listener interfaces, so the adapter built in refreshList reports row clicks and context menu
 * creation straight back to onItemClick and onCreateItemContextMenu.
 */
public class Audio39252 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so the screen reacts only to service and manager broadcasts sent inside this app, and
     * only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean initialized = true;

    /**
     * Cancelled with interruption and set to null in onStop, so a cache check pass does not keep
     * running against a stopped activity.
     */
    private Audio39252.PlaylistCacheTask playlistCacheTask;

    /**
     * Static, so one helper instance is shared by every instance of this activity; isHelperEnabled
     * queries it with the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // UI elements from layout
    private TextView currentTimeView;
    /**
     * The view fields are looked up lazily by their setters and then cached; setting one back to
     * null forces the next setter call to find the view again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Read again from the layout on every updateControls call and cleared in onStop; the progress
     * updater and the receiver skip their work while it is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the last background color given to applyColors, which paints the controls container
     * with it.
     */
    private int controlsColor;
    /**
     * Rows come from a PlaylistAdapter. Several handlers call getAdapter on this view without a
     * null check, so it must exist once onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position from the "listIndex" preference in refreshList and
     * to measure it again in savePosition.
     */
    protected LinearLayoutManager layoutManager;

    // track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. onSaveInstanceState captures it
     * while the dialog shows, and onPrepareDialog replays it after layout.
     */
    int trackInfoScrollY;
    /**
     * The five text fields of the track info dialog survive recreation through the bundle; a null
     * or empty value makes onPrepareDialog hide that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and left null when that item is
     * removed; startRefresh and stopRefresh test it before touching the action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu honors it as soon as refreshItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and carried through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager as a saved or expanded file rather than
     * straight from resource arrays; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and a playlist exist; each
     * place that honors it also clears it.
     */
    private boolean autoPlayFirst;

    // remembered state
    int listId = -1;
    /**
     * pendingType and pendingPosition carry a ringtone request across the permission dialogs and
     * the system settings screen. -1 means nothing is pending, and the type values 1, 2 and 3 are
     * the same numbers as the context menu groups and the permission request codes.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * True while the track info dialog should be open. It is cleared by the dialog's OK button or
     * cancel, saved in the bundle, and required by onPrepareDialog before it fills the view.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched. It is saved as the "GettingTrackInfo"
     * parcelable, so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running background lookup, kept so the progress dialog's cancel handler and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewTrackInfo so a repeated stream lookup can be skipped;
     * volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBad7Html;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string to decide when the title may be rewritten.
     */
    private String statusText;

    // transient members
    private Toast toast = null;
    /**
     * Both control colors start with this fixed value and are replaced by applyThemeColors when
     * the toolbar theme resolves or an explicit color is given.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false; // bound to audio playback service
    private boolean cacheBound;           // bound to audio download service
    /**
     * Set when a bind to the playback service has been asked for, so onStart does not issue a
     * second bind while one is pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries are added and which selections act; with these
     * initial values only the track info and share entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; the runnable flips it after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's main thread;
     * showTrackInfo relies on this to touch dialogs from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means none, and it
     * is reset to -1 once handled so a later bind or list refresh does not play it again.
     */
    private int autoPlayTrack = -1;

    // audio services
    private AudioService audioService;
    /**
     * Both service references come from the ServiceBinder passed to the connection callbacks; they
     * stay null until connected, and audioService is cleared again in onDestroy.
     */
    private AudioCacheService audioCacheService;
    private MetadataLoader metadataLoader;

    // toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time view when blinkVisible is set and hides it otherwise, then
            // flips the flag; starting from false the view goes hidden, visible, hidden on
            // successive ticks. The timer is started when playback pauses and stopped by
            // startTimeBlink.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // main content
    private Playlist currentPlaylist;


    // service connection callback
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On connect the activity adopts the service, refreshes the controls, and reconciles
        // playlists: a service with no tracks gets the activity's playlist, a service on the same
        // playlist lends its object back to the activity, and a service on another playlist is
        // left alone.
        @Override
        public final void onServiceConnected(ComponentName names, IBinder binder) {
            // The service is read from the reference held in the binder and may come back null,
            // which every use below checks.
            audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());

            // serviceBound is set before updateControls so the refreshed controls see the
            // connected state.
            serviceBound = true;
            updateControls();

            // ensure the blink is showing if paused
            if (audioService != null && Audio39252.this.isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // sync up new service with current playlist state
            if (currentPlaylist != null && audioService != null) {

                // A service holding no playlist, or an empty one, takes the activity's playlist,
                // with retryCount reset to 0 and auto resume turned off, the same reset that
                // playTrackAt performs before playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {

                    // the service is still on the same playlist,
                    // so use its playlist object in the activity
                    currentPlaylist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // change the reference in the list view adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // auto-play the track that was passed to the activity
                if (autoPlayTrack >= 0) {
                    // A track from the launching intent takes precedence over autoPlayFirst, and
                    // both are cleared so a later reconnect does not restart playback.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }

                // auto-play the first track if flagged
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // update the display of the repeat and shuffle buttons
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName names) {
            // Only the flag is reset here; the audioService reference stays set until onDestroy
            // clears it.
            Audio39252.this.serviceBound = false;
        }
    };

    // cache service connection callback
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName names, IBinder binder) {
            // On connect the cache service is switched to the shared "audio_cache.dat" data file,
            // and mergeAndDelete is then called with the activity-specific file name.
            audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39252_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName names) {
            // A disconnect drops the metadata loader along with the bound flag; audioCacheService
            // itself is not cleared here.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the key "none".
        return helper.isEnabled(this, "none");
    }


    /** {@inheritDoc} */
    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39252_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores dialog and refresh state from the bundle,
        // then either waits on a busy playlist manager, asks it to load the saved expandable
        // playlist, or builds a fixed playlist from resources.
        super.onCreate(savedInstanceState);

        // get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39252_activity_title);

		// inflate the player controls layout
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub. With NO_ID as the inflated ID, the inflated root
        // keeps the ID from its own layout instead of taking the stub's, and a null inflate result
        // hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // get reference to main content views
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayButtons toggles their visibility
            // later; the other buttons only need this activity as their click listener.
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, since it is used here and in later handlers
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // will not change size due to adapter content
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // load requested state from bundle
        boolean trackInfoRequested;
        // On recreation the dialog, title and refresh state come back from the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            // dialog states
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoRequested starts as the dialog flag and also becomes true when a fetch was
            // pending; either case later shortens the playlist load age to 0.
            showingTrackInfo = trackInfoRequested;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            // track info dialog content
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown in the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refresh button states
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }

        // if the intent specified the track to play immediately,
        // extract its position in the playlist
        Intent intent = getIntent();
        // Only a fresh launch reads the extra, so a recreated activity does not queue the same
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // start playlist loading (or expansion) unless the manager is already busy with it
        if (Audio39252_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already busy, a fresh launch computes the expandable flag itself
            // while a restored one keeps the bundled flags; only an expansion in progress, not a
            // load, turns on the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39252_track_types, R.array.Audio39252_track_files);
            }
            if (Audio39252_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39252_track_types, R.array.Audio39252_track_files);

            // for expandable playlists, load the saved playlist,
            // refreshing it if older than a day unless the track info is being shown
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 24 * 3600 * 1000 = 86,400,000 ms, or 0 when the track info
                // dialog is open or was being fetched.
                loadPlaylist(showingTrackInfo || trackInfoRequested ? 0 : 24 * 3600 * 1000);
            }

            // for all others, build the playlist from the resources
            else {
                // The fixed playlist is built from four parallel resource arrays: files, titles,
                // descriptions and track types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path is given to the builder in expandPlaylist.
                builder.path = "Audio39252/playlist_341749_214224_39252";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39252_track_files, R.array.Audio39252_track_titles, R.array.Audio39252_track_descriptions, R.array.Audio39252_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;

                // shuffle and repeat modes are remembered across exits
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();

                // The owner class name is recorded on the playlist being built.
                tracksBuilder.ownerClassName = this.getClass().getName();
                currentPlaylist = tracksBuilder.build();
                // refreshList creates the adapter for the new playlist and handles any requested
                // auto-play.
                refreshList();
            }
        }

        // the device's volume buttons control the volume of the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // remember the rotation setting
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();

        // follow toolbar theme for controls
        applyThemeColors(-1);
    }

    // set the color used for the text and icons of the controls,
    // following the current toolbar theme when -1 is given
    private void applyThemeColors(int statusColor) {
        // -1 means use the toolbar theme; if the theme attribute does not resolve, primaryColor
        // keeps its previous value. Any other value is used as the primary color as given.
        if (statusColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            primaryColor = statusColor;
        }
        // The secondary color starts equal to the primary and is replaced by the theme's secondary
        // color derived from the primary when the theme resolves; here it tints only the shuffle
        // and repeat indicators.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color; the
        // play, pause, prev and next icons and the title and time texts all take the primary
        // color.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }


        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    // applies the given background color to the controls and recolors their text and icons
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls background unchanged. The text color is passed on
        // as is, so -1 there also means the theme colors.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;

            // The container is found by the music_controls ID, which exists after inflation only
            // if the inflated layout's root carries that ID.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    private static String eventName() {
        // Lowercasing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the playback service if needed and registers the receivers
     * before updateControls refreshes the display.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service for playback
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // register for the latest broadcasts from the audio service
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

        // register for the latest broadcasts from the ringtone set service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register for the latest broadcasts from the playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even while a bind is still pending; the controls then show the idle state until the
        // connection callback updates them again.
        updateControls();
    }

    // expands or reloads an expandable playlist when the activity restarts
    @Override
    protected void onRestart() {
        super.onRestart();

        // if the current playlist is expandable,
        if (playlistExpandable) {

            // Ads are refreshed on restart only for expandable playlists.
            AdManager.refresh();

            // check for expanded or saved playlist
            PlaylistStatus status = Audio39252_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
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

    // remember the list position and reset the config change flag
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    // reloads the content ad
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds the playback
     * service, unregisters the receivers and ends the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save expandable playlists unless the manager is already saving or expanding
        if (playlistExpandable && !Audio39252_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager saves or expands, so the two requests do not
            // overlap.
            savePlaylist();
        }

        // cancel the playlist cache task if running
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // undo bindService
        if (serviceBound) {
            // Clearing bindRequested together with serviceBound lets the next onStart bind again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister to avoid leaking the Activity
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
        // Dropping these references forces setTrackTitle and updateControls to look the views up
        // again; a null trackTitleView also makes updateControls rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // Ends the refresh progress; it only returns if startRefresh is called again.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {

        // cancel any pending track info retrieval
        if (trackInfoTask != null) {
            // The lookup is cancelled and pendingItem cleared, and the blink timer is stopped so
            // its runnable no longer touches the time view.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

        // dialog visibility and content
        if (pendingItem != null) {
            // pendingItem is stored only when non-null; onCreate treats a restored item as a
            // pending track info request.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is read from the live dialog view only while the dialog shows;
            // otherwise no offset is written and onCreate falls back to 0.
            if (trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // asks the playlist manager service to expand the playlist
    private void expandPlaylist() {
        // The manager receives a playlist built without tracks, carrying only path, modes and
        // owner, through its static current playlist, and the four resource array IDs plus the
        // file name through the intent; the outcome returns through PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39252_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39252/playlist_341749_214224_39252";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39252_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39252_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39252_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39252_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39252_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for a
        // download-and-play action.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39252_playlist.json");

        // ask the manager to save the playlist when expansion has completed
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress is shown now, or deferred until the menu exists.
        startRefresh();
    }

    private void refreshList() {
        // Does nothing before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // populate the recycler view
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and afterwards only given the new playlist, so the
            // RecyclerView keeps its adapter across reloads. The activity is passed three times,
            // as the context and as both listener interfaces it implements.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio39252);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
            }
        }

        // restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved position defaults to 0 when nothing was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // play a track if requested
        if (currentPlaylist != null && audioService != null) {

            // if a specific track is requested
            if (autoPlayTrack >= 0) {
                // Auto-play waits until both the playlist and the service exist; refreshList runs
                // again whenever a loaded or expanded playlist arrives, and the service connection
                // checks the same flags when it binds.
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // play it if the service is stopped,
                // or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // Playback starts only if the service is stopped, or paused on another
                    // playlist; a service that is playing, or paused on this playlist, is left
                    // alone. Example: paused on this playlist gives isPaused true and sameList
                    // true, so nothing plays, yet autoPlayTrack is still reset to -1.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            // otherwise play the first track if flagged
            else if (autoPlayFirst) {
   				boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // play it if the service is stopped,
                // or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was requested, so the method returns before autoPlayFirst is touched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    // starts the selected item when it is clicked
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        String event = eventName();
        String label = getString(R.string.Audio39252_activity_title);

        // Each play from a row is logged with category "Audio", action "Play" and the activity's
        // name as label.
        Analytics.trackEvent("Audio", "Play", "Audio39252");
    }

    private void playTrackAt(int position) {

        // The index is set before the service check, so the selection stays in the playlist even
        // when no service is bound yet.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        // get the item at the specified position
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter; a missing adapter, an item it cannot supply, or no
        // service ends the call after the index change.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item == null || audioService == null) {
            return;
        }

        // The service is handed this playlist before the play intent, so TRACK_INDEX refers to its
        // entries.
        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // send an intent to the service for playing the selected track
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing trackTitleView makes the next updateControls rewrite the title from the
        // service.
        trackTitleView = null;

        // bind to the audio service if not already
        if (!serviceBound) {
            // Without a binding the play intent is also used to bind, and the connection callback
            // then refreshes the controls; with a binding they are refreshed right away.
            bindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity preferences used by savePosition;
        // it stores the repeat and shuffle modes under REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The mode is applied to the service, the activity's playlist, the indicator and the
        // preferences in turn; a null or empty message shows no toast, as for the menu selections.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // remember the new repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the method
                // returns.
                prefsEd.commit();
            }
        }

        // notify the user
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            // reshuffle when shuffle is turned on
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the activity's playlist every time, even when it
                // was already in shuffle mode.
                currentPlaylist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            // shuffle the service's playlist too unless it matches the current playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no current playlist or
                // hasSameOrder reports a different order, so a service playlist already in the
                // activity's order is not given a second shuffle.
                if (currentPlaylist == null || !audioPlaylist.hasSameOrder(currentPlaylist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // remember the new shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                prefsEd.commit();
            }
        }

        // notify the user
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins: the preference defaults to OFF, and valueOf throws
        // IllegalArgumentException for a name that is not a constant. Since valueOf never returns
        // null, the playlist and service fallbacks below are reached only when getPrefs returns
        // null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }



    private void savePosition() {

        // remember the list position
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and the index then falls back to 0.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {

                    // store desired values
                    prefsEd.putInt("listIndex", idx);
                    // The playback state and current index are stored only when a playlist exists.
                    if (currentPlaylist != null) {
                        prefsEd.putString("playerState", currentPlaylist.playbackState.name());
                        prefsEd.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    prefsEd.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes the share and refresh items according
        // to their flags before the base class adds its own items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // enable the refresh option for expandable playlists
        if (needRefreshAction) {

            // cache the reference for convenience
            refreshItem = menu.findItem(R.id.refresh);

            // if the progress was requested before the item was created,
            // start its progress indicator now that it is accessible
            if (startProgressWhenReady) {
                startRefresh();
            }
        }

        // hide the refresh option
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go to the base class's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    // checks the options matching the current shuffle and repeat modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // select the proper option in the shuffle mode group
        MenuItem shuffleModeGroup = menu.findItem(R.id.shuffle_mode);
        // Checks the radio item matching the stored mode each time the menu opens; any mode other
        // than SEQUENTIAL checks the on item.
        if (shuffleModeGroup != null) {
            SubMenu shuffleModeMenu = shuffleModeGroup.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleModeItemId;

                // get the shuffle mode and select the corresponding option
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // select the proper option in the repeat mode group
        MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
        if (repeatModeGroup != null) {
            SubMenu repeatModeMenu = repeatModeGroup.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeItemId;

                // get the repeat mode and select the corresponding option
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle selections leave somethingSelected false, so those items also reach
        // super.onOptionsItemSelected; repeat items count as handled only when a playlist exists.
        boolean somethingSelected = false;
        switch (item.getItemId()) {
			case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                somethingSelected = true;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    somethingSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    somethingSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    somethingSelected = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop goes out as a start intent with the service's stop action, and the item
                // counts as handled even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                somethingSelected = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // With a service track, the text is "listening to" plus its now-playing text
                // unless that equals the no_track string, then a space and the uri for a remote
                // item. Otherwise the playlist's current item is formatted by getNowPlayingText,
                // and an empty result falls back to the list name for listId.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ListNames.getName(this, listId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                somethingSelected =true;
                break; }
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePosition();
                expandPlaylist();

                String event = eventName();
                String label = getString(R.string.Audio39252_activity_title);
                // Two refresh events are logged, one labelled with the activity name and one with
                // no label.
                Analytics.trackEvent("Audio", "Refresh", "Audio39252");

                Analytics.trackEvent("Audio", "Refresh", null);
                somethingSelected =true;
                break;
        }

        // show that the action was initiated
        return somethingSelected || super.onOptionsItemSelected(item);
    }

    // returns whether the audio service is playing the current playlist
    private boolean isCurrentPlaylistPlaying() {
        // Checks only that the service holds the same playlist, not that it plays; a paused or
        // stopped service on this playlist also gives true. It is false when either reference is
        // null, so a true result guarantees a non-null audioService.
        boolean result = false;
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // mandate non-null playlist and valid item, or else there is nothing to show
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            // A missing playlist or invalid position adds nothing, leaving the menu empty.
            return;
        }

        // set the context menu header
        AudioItem item = currentPlaylist.getItem(position);
        // menu.add takes the action as group ID and the row position as item ID, and
        // onContextItemSelected reads them back the same way. Groups added here: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // add track info action
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a device with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // add share option if enabled
        if (shareContextEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // handles user selections from the context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the row position set in onCreateItemContextMenu and the group ID
        // selects the action; groups 11 to 19 cover download, playback and cache actions keyed the
        // same way.
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {
                case 6: {

                    // show the track info of the selected item
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem is set before showDialog(3) because preparing the
                            // progress dialog is what starts the lookup from it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true; }
                case 1:
                    if (ringtoneEnabled) {
                        // If settings may be written, the flow goes straight to the storage
                        // permission; otherwise the write settings screen comes first and
                        // onActivityResult resumes with requestStoragePermission. The group number
                        // doubles as the permission request code.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (shareContextEnabled) {
                        // Sharing a row uses its formatted now-playing text, or the list name when
                        // that is empty; a missing item or playlist shows an error toast and opens
                        // no share sheet.
                        Intent sendIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ListNames.getName(this, listId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case 11: {

                    // download the item and play it once downloaded
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // intents that differ only in extras would otherwise resolve to the
                            // same PendingIntent and carry the first one's extras.
                            int requestCode = IdGenerator.next();

                            // intent that plays the track once it has been downloaded
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            // The completion intent asks the service to play TRACK_INDEX with
                            // player type 0, names the playlist and the manager's action prefix,
                            // and carries a second PendingIntent that asks the playlist manager to
                            // load the saved playlist file.
                            Intent playCompletionIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                            playCompletionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                            playCompletionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playCompletionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                            }
                            playCompletionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39252_PlaylistManager.getActionPrefix());
                            // The title extra is added only for a non-empty title.
                            if (title != null && !title.isEmpty()) {
                                playCompletionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }

                            // intent that loads the playlist for the playback
                            Intent playlistLoadIntent = Audio39252_PlaylistManager.createLoadIntent(this, "Audio39252_playlist.json");
                            int playlistLoadRequestCode = IdGenerator.next();
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, playlistLoadRequestCode, playlistLoadIntent, 0);
                            playCompletionIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                            PendingIntent playCompletionPendingIntent = PendingIntent.getService(this, requestCode, playCompletionIntent, 0);
                            // A null PendingIntent shows an error toast instead of starting a
                            // download.
                            if (playCompletionPendingIntent != null) {

                                // download with the bound cache service
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playCompletionPendingIntent);
                                }

                                // otherwise start the download intent, passing the play completion intent
                                // to auto-play the track once the download is completed
                                else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playCompletionPendingIntent);
                                    startService(downloadIntent);

                                }

                                String event = eventName();
                                String label = getString(R.string.Audio39252_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39252");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true; }
                case 12: {

                    // queue the item for download if it can be downloaded
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        // Live streams and items not marked downloadable are never queued.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // queue the item with the bound cache service
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }

                            // start the download intent
                            else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true; }
                // Cancelling needs a bound cache service; unlike the download and delete actions
                // there is no intent fallback here.
                case 13: {

                    // cancel the download of the item
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true; }
                // Groups 14 and 15 both play the row exactly as a row click does, including the
                // analytics event.
                case 14: {

                    // start playing the specified item
                    playTrackAt(position);

                    String event = eventName();
                    String label = getString(R.string.Audio39252_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39252");
                    return true; }
                case 15: {

                    // start playing the specified item
                    playTrackAt(position);

                    String event = eventName();
                    String label = getString(R.string.Audio39252_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39252");
                    return true; }
                case 16: {
                    // Pause acts only when the service is on this playlist and the row is its
                    // current index, resetting retryCount and auto resume before sending the pause
                    // action.
                    if (audioService != null && currentPlaylist != null) {
                        boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                        // if the service is playing this item, pause it
                        if (isServicePlaylist && currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    return true; }
                case 17: {
                    // Same checks as the pause action, with the stop action.
                    if (audioService != null && currentPlaylist != null) {
                        boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                        if (isServicePlaylist && currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    return true; }
                case 18: {
                    if (audioService != null && currentPlaylist != null) {
                        // This local refreshItem is a flag that shadows the menu item field.
                        boolean refreshItem = false;
                        boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                        // if the service is playing this item,
                        // seek it back to the start and clear its saved progress
                        if (isServicePlaylist && currentPlaylist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // setProgress2 with 0 stores zero progress for the row's uri in
                                // the cache service.
                                String audioUri = currentPlaylist.getUri(position);
                                audioCacheService.setProgress2(audioUri, 0);
                            }
                            refreshItem = true;
                        }

                        // otherwise just clear its saved progress
                        else if (audioCacheService != null) {
                            String audioUri = currentPlaylist.getUri(position);
                            audioCacheService.setProgress2(audioUri, 0);
                            refreshItem = true;
                        }

                        // refresh the list view if a change was made
                        if (refreshItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
								adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true; }
                case 19: {

                    // delete the downloaded file of the item
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {

                            // delete with the bound cache service
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }

                            // start the delete intent
                            else {
                                Intent dintent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                dintent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                startService(dintent);
                            }
                        }
                    }
                    return true; }
            }
        }
        // Unmatched groups, and a position of -1, go to the base class.
        return super.onContextItemSelected(item);
    }

    private void requestStoragePermission(int resultCode, int position) {
        // The request is stored first because the permission callbacks only receive a request
        // code; the stored position tells them which row to use.
        pendingType = resultCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the need first; OK
            // requests the permission, while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses pendingType as the request code; it still holds the
                                        // type stored above unless another request replaced it in
                                        // the meantime.
                                        ActivityCompat.requestPermissions(Audio39252.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, resultCode);
            }
        }
        else {
            // With the permission already granted the action runs at once: 1 sets a ringtone, 2 a
            // notification sound, 3 an alarm sound; the pending request is then cleared.
            switch (resultCode) {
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
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener yesNoClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back-press or an outside touch, which press neither button.
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, yesNoClickListener)
                .setNegativeButton(android.R.string.cancel, yesNoClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        confirmDialog.show();
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types stored in pendingType; an empty grantResults
        // array, as for an interrupted request, counts as denied. Pending state is cleared after
        // every result, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    private void requestWriteSettingsPermission(int resultCode, int position) {
        // Stores the pending request, then asks for confirmation before opening the system screen
        // where the user can allow this package to write settings.
        pendingType = resultCode;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri limits the settings screen to this app.
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                // Request code 50 is matched in onActivityResult to resume the
                                // ringtone flow.
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android M, writing settings needs no runtime grant and the method returns true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Lookup callbacks call this when done. The task and pending item are cleared at once, while
     * all dialog work is posted to the main thread handler.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {

        // hide the progress dialog and build the info dialog,
        // using a handler to ensure it is started on the UI thread
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
				public final void run() {

					// dismiss the progress dialog
					removeDialog(3);

					// compose the description
					if (info != null && info != ShoutcastInfo.empty()) {
						// Only an info object other than the shared empty() instance (an identity
						// comparison) adds stream details. The title gets two line separators and
						// the song title, so item "A" and song "B" give "A", a blank line, then
						// "B".
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder builder = new StringBuilder();
						// A non-zero status reads as online; the listener, peak, maximum and
						// bitrate lines follow, each separated by the platform line separator.
						builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// sections for every dialog shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// show the dialog in its built state
					showingTrackInfo = true;
					// showingTrackInfo was set just before, so onPrepareDialog fills the view
					// rather than skipping it.
					showDialog(2);

					String event;
					// The analytics label says whether the uri differs from lastBad7Html.
					if (Audio39252.this.isNewTrackInfo(item.uri)) {
						event = "Valid 7.html";
					} else {
						event = "Invalid 7.html";
					}
					Analytics.trackEvent("Audio", "Show Track Info", event);
				}
			});
        }
    }

    // checks whether the given uri differs from the last one with a bad 7.html
    private boolean isNewTrackInfo(String html) {
        // False for a null value and for the value last recorded in lastBad7Html; callers pass an
        // item uri.
        return html != null && !html.equals(lastBad7Html);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info view and dialog 3 the progress shown while it is fetched;
        // these managed dialogs are created once and refilled by onPrepareDialog on every show.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, drops the pending
                // item and removes the dialog so it is rebuilt next time; with no task running,
                // cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each of the five optional sections shows its heading, divider line and
        // text only for a non-empty value and is otherwise set to GONE; the title falls back to
        // the track_has_no_title string.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has been laid out
                            // and the description has its height.
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
                
            case 3:  // track info progress dialog

                // start retrieving the track info of the pending item
                if (pendingItem != null) {

                    // Preparing the progress dialog is what starts the lookup, so showDialog(3)
                    // needs pendingItem set beforehand.
                    final AudioItem item = pendingItem;

                    // if retrieving metadata for a stream,
                    // start a StreamInfoTask
                    if (item.type.isLiveStream()) {

                        // skip the lookup if the stream's info is known to be bad
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(ShoutcastInfo info) {
                                    if (info != null) {
                                        showTrackInfo(item, info);
                                    }
                                }
                            };
                            // The stream lookup runs in the background on the item's uri and
                            // reports through the listener object built with this activity and the
                            // item.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio39252$16(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        } else {
                            // A uri already recorded as bad skips the network lookup and shows the
                            // dialog with empty stream info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }

                    // otherwise read the tags of the file
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo info) {
                                if (info != null) {
                                    showTrackInfo(item, info);
                                }
                            }
                        };

                        // get tags from asset in background
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio39252$17(this, item));
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String path = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    url = path + "/" + url;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, such as a compressed asset; the catch
                                // clears the lookup and shows the dialog with empty info.
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }

                        // get tags from file in background
                        else {
                            // Other items have their tags read in the background from the uri.
                            FileInfoTask fileInfoTask = new FileInfoTask(new Audio39252$17(this, item));
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { item.uri });
                        }
                    }
                }

                // no item to retrieve the track info for
                else {
                    // Reached when the progress dialog is prepared with no pending item, for
                    // example when it is restored without one; a runnable is posted and an error
                    // event logged.
                    if (handler != null) {
                        handler.post(new Audio39252$19(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    // continues a pending ringtone request after the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50, from the write settings screen, is handled here. If writing is now
        // allowed and a request is pending, the storage permission step follows; if writing is
        // still not allowed, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as having telephony; otherwise only
        // PHONE_TYPE_NONE means no telephony.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so nothing is set unless external
        // storage is mounted.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = (currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null);
                if (item != null) {

                    // a stream can't be set as ringtone
                    if (item.type.isLiveStream()) {
                        String typeStr = getTypeLabel(ringtoneType);
                        String msg = this.getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    // ringtone can't be set if not telephone-enabled
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    // asset or local file can be set as ringtone
                    else {
                        // The service receives the item, the playlist folder and the ringtone
                        // type; its outcome is broadcast as RINGTONE_SET or ERROR, which
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The no-storage message names which kind of sound could not be set.
            int msgId = R.string.unable_to_set_no_external_storage;
            String settingStr = getTypeLabel(ringtoneType);
            String msg = this.getString(msgId, settingStr);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    // gets the name of the specified ringtone type
    private String getTypeLabel(int ringtoneType) {
        String typeStr = null;
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeStr;
    }

    private String getNowPlayingText(AudioItem audioItem) {
        // Non-empty album, artist and year follow the title in that order inside parentheses,
        // comma separated: title "T" with album "A" and year "Y" gives "T (A, Y)", and with only
        // artist "R" gives "T (R)". Remote items add a space and their uri. An empty title falls
        // back to the raw uri, and either way the result is wrapped in the listening_to string.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // append the uri for remote items
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            }

            // revert to the raw uri
            else {
                String id = audioItem.uri;
                if (id != null && id.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // handles the player control buttons
    @Override
    public void onClick(View v) {
        // The player buttons act on the service through start intents; prev and next fall back to
        // moving the playlist's own index when the service is on another playlist.
        if (v == null) {
            return;
        }
        int id = v.getId();

        // start playing the current playlist
        if (id == R.id.play) {
            // Play hands this playlist to the service and sends whatever index getCurrentIndex
            // returns, or 0 when there is no playlist, with player type 0.
            if (audioService != null) {

                // tell the audio service to play the current playlist
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;

                // send an Intent to start playing the selected track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int currentIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String event = eventName();
                String label = getString(R.string.Audio39252_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39252");
            }
        }

        // pause the current playlist
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // stop the current playlist
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying returns true only with a non-null service, so the service
            // calls below need no extra check.
            boolean thisPlaylistPlaying = isCurrentPlaylistPlaying();

            // tell the audio service to go to the previous track if playing
            if (thisPlaylistPlaying) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }

            // otherwise, move to the previous track in the current playlist
            else {
                if (currentPlaylist != null) {
                    // Moving the index locally only redraws the list; nothing plays until play is
                    // pressed.
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next) {

			boolean thisPlaylistPlaying = isCurrentPlaylistPlaying();

			// tell the audio service to go to the next track if playing
			if (thisPlaylistPlaying) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}

            // otherwise, move to the next track in the current playlist
            else {
                if (currentPlaylist != null) {
                    // Advances with the MANUAL reason.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        // toggle the shuffle mode
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, confirming each change with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        // cycle through the repeat modes
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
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

    // shows the progress of the refresh item, or remembers to do so once it exists
    private void startRefresh() {
        // With the menu item present, expanding its action view shows the progress and clears the
        // deferred flag; otherwise the flag makes onCreateOptionsMenu start it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    // hides the progress of the refresh item
    private void stopRefresh() {
        // The deferred flag is cleared either way, so a later menu creation does not restart the
        // progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // updates the seek bar, times, title and buttons from the audio service state
    private void updateControls() {
        // Fills the controls from the service when it is on this playlist, otherwise resets them
        // to idle and redraws the list; while the service plays it also starts the one-second
        // progress updates.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // if the current playlist is playing,
            // get its progress from the audio service
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);
				
                // The seek bar's range is set to the track duration, in the same units as
                // getPosition.
                if (audioService.hasTrack()) {

                    // set the maximum position for the seekBar
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service when the title view had to be looked
                    // up again, no status was shown yet, or the no_track text is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // use the current position to set the current time value and move the knob
                    int currentPos = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // start updating the UI for the current playback progress
                    if (audioService.isPlaying()) {
                        // Each such call posts another progressUpdater run one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // add the listener for the seek bar changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A new listener replaces the previous one on every updateControls call.
                    // Programmatic setProgress calls report fromUser false, so only a drag seeks,
                    // and the time label follows the drag.
                    @Override
                    public final void onProgressChanged(SeekBar mSeekBar, int position, boolean fromUser) {

                        // only react to user-initiated changes
                        if (fromUser && audioService != null) {

                            // change the audio player seek value if the current playlist is playing
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }

                            // always show the new time
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar mSeekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar mSeekBar) {}
                });

                // update UI play and pause button visibility based on service state
                boolean isServicePlaying = audioService.isPlaying();
                updatePlayButtons(isServicePlaying);

            }

            // the current playlist is not playing,
            // so disable the seek bar and set controls to initial state
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // startTimeBlink stops any blinking and makes the time visible.
                startTimeBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // updates the elapsed time
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports playing, and stops on the
        // first run that finds it not playing or finds no seek bar or service.
        @Override
        public final void run() {

            // update UI if service is available
            if (audioService != null) {

                // if there is a seek bar, update its progress display
                if (seekBar != null) {

                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime(TimeFormatter.format(elapsedTime));
                    }
                    else {
                        // A -1 position is passed to the bar unchanged while the label shows 0:00.
                        seekBar.setProgress(elapsedTime);
                        setCurrentTime("0:00");
                    }

					// repeat after 1 second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // asks the playlist manager service to load the saved playlist,
    // giving the maximum age of the saved file
    private void loadPlaylist(long maxFileAgeMs) {
        // The age limit goes in the MAX_AGE_MILLISECS extra; the manager answers with
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.LOAD", null, this, Audio39252_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39252_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMs);
        startService(intent);
    }

    // asks the playlist manager service to save the current playlist as a json file
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.action.SAVE", null, this, Audio39252_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39252_playlist.json");
        // The playlist is handed over through the manager's static holder before the intent is
        // sent, since the intent carries only the file name.
        Audio39252_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // shows either the play or the pause button
    // depending on whether the current playlist is playing
    private void updatePlayButtons(boolean isPlaying) {
        // Play shows unless the service is playing this playlist, and pause shows only then, so
        // exactly one of the two is visible when both exist.
        boolean isCurrentPlaying = isCurrentPlaylistPlaying();

        boolean isPlayingCurrentStation = (isPlaying && isCurrentPlaying);
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentStation) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentStation) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // updates the shuffle indicator to reflect the current playlist shuffle option
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // On SHUFFLE only the tint changes to the primary color; the other modes also reset the
        // drawable and use the secondary color.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // updates the repeat indicator to reflect the current repeat option
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the primary
        // color, while OFF and any other value show the plain icon in the secondary color.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // show the specified message as a toast
    private void showToast(String message) {
        // A single toast is reused, so rapid toggles replace its text rather than queue new
        // toasts.
        if (message != null && message.length() > 0) {

            // reuse a single short toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeLabel) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeLabel);
        }
    }

    // set the current time label
    private void setCurrentTime(String timeLabel) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeLabel);
        }
    }

    private void setTrackTitle(String displayTitle) {
        // statusText is recorded even when the view is missing, so the text still reaches the
        // bundle.
        statusText = displayTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayTitle);
        }
    }

    // stops the blink timer and shows the time view
    private void startTimeBlink() {
        // Does nothing until the time view has been looked up, since it requires currentTimeView.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // checks whether the cached file with the given name exists
    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a non-empty file name; otherwise checks whether
        // the path the cache service gives for that name exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // hands the new playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist playlist) {
        // If the service already has a playlist that does not match the activity's, the new one
        // must be the same playlist or the method returns without handing it over. The current
        // index then comes from the service's index when that still points at the playing item,
        // else from looking the item up, then its uri.
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();
                if (!audioPlaylist.matches(currentPlaylist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // use the service's track index if it still matches its current item,
                    // otherwise look the current item up in the new playlist
                    int trackIdx = audioPlaylist.getCurrentIndex();
                    // Example: the service index is 3 but entry 3 no longer equals its current
                    // item, so the item is searched in the new playlist, then by uri; a miss
                    // leaves -1 and the index is not set.
                    if (trackIdx == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIdx), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIdx = playlist.indexOf(audioItem);
                            if (trackIdx == -1) {
                                trackIdx = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIdx = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIdx)) {
                        playlist.setCurrentIndex(trackIdx);
                    }
                }

                // reflect the current play state in the new playlist
                playlist.playbackState = audioService.getState();
            }
            // When the service had a playlist, its playback state was copied onto the new one
            // above; a service with no playlist receives the new one directly.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    // receives broadcasts from the audio service about playback state changes,
    // and updates the ui accordingly
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore changes from other playlists
            boolean thisRunning = Audio39252.this.isCurrentPlaylistPlaying();
            if (!thisRunning) {
                return;
            }

            // the audio service state has changed
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed with valueOf, so it must be a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                boolean isServicePlaying = false;

                switch (playerState) {
                    // Preparing shows the pause button and resets the progress; Stopped returns to
                    // play and blanks the title unless no_track is shown; Playing refreshes all
                    // controls; Paused shows play and starts the blink.
                    case Preparing:
                        isServicePlaying = true;

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(isServicePlaying);
                        startTimeBlink();

                        // reset the seek bar and current time labels while preparing
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // update onscreen time to reflect stopping
                        setCurrentTime("0:00");
                        isServicePlaying = false;
                        updatePlayButtons(isServicePlaying);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        isServicePlaying = true;
                        updatePlayButtons(isServicePlaying);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(isServicePlaying);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after each state change so rows can show the new state.
                RecyclerView.Adapter adapter = Audio39252.this.recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
            }

            // the seek position has changed,
            // so update the seek bar and current time labels
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            // the now-playing text has changed, so update the track title
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; a stopped service blanks the title
                // unless no_track is already shown.
                if (title == null || title.length() == 0) {
                    title = Audio39252.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }

            // an error occurred, so display it as the track title
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // A non-null error text replaces the title.
                String err = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    // receives broadcasts from the audio download service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // receives broadcasts from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
			}
        }
    }

    // receives broadcasts from the playlist manager when load or expansion completes
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded playlists replace currentPlaylist but keep the stored shuffle and
         * repeat modes, while a failed load falls back to an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the playlist has loaded and replaces the current playlist,
            // keeping the shuffle and repeat modes
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // whether the service is on the current playlist
                boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // The service check above runs before currentPlaylist is replaced, since
                // afterwards it would test the new object; a service with no playlist counts as
                // being on it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the new playlist held by the manager
                Playlist playlist = Audio39252_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The service gets the new playlist through syncServicePlaylist, and directly
                    // again below when it was on the old one.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist
                    savePlaylist();

                    // let the audio service use the new playlist object
					if (isServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // keep the time blinking if the current playlist is paused
                    boolean thisRunning = Audio39252.this.isCurrentPlaylistPlaying();
                    if (audioService != null && thisRunning && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // the playlist has failed to load, so expand it
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            // the playlist has been expanded and replaces the current playlist,
			// keeping the shuffle and repeat modes
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // whether the service is on the current playlist
                boolean isServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the new playlist held by the manager
                Playlist playlist = Audio39252_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // let the audio service use the new playlist object
					if (isServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress ends even when the manager returned no playlist.
                stopRefresh();
            }

            // an error occurred
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39252.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf; save and load errors end handling here,
                // while an expansion error ends the refresh progress.
                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // checks the cache state of the playlist's tracks
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The owning activity, which must be set before execute; doInBackground reads its fields
         * on the background thread and onPostExecute redraws its list on the main thread.
         */
        Audio39252 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            Playlist playlist = activity.currentPlaylist;
            boolean refresh = false;

            // only perform cache checks with a playlist and cache service
            if (playlist != null && activity.audioCacheService != null) {
                // The cache-enabled setting decides whether file existence is checked at all; when
                // it is off, tracked cached entries lose their flag and downloaded entries are
                // reset to NONE.
                boolean recheckFilesOnDownload = CacheSettings.isCacheEnabled();
                boolean autoFetchFiles = CacheSettings.isAutoDownloadEnabled();

                // if the audio service is available,
                // also update the state of the playing item
                if (activity.audioService != null) {

                    // if this playlist is playing, use the currently playing track
                    boolean isServicePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the comparison item is
                    // AudioItem.empty(), so each track's isSameAs check is made against that
                    // placeholder.
                    AudioItem currentAudioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // check the download state for each track
                    int tracks = activity.currentPlaylist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItemPlaying = audioItem.isSameAs(currentAudioItem);

                            // if the track has a cache entry, check its status
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // clear the flag if the cached file is gone
                                if (cacheItem.cached) {
                                    // A cached entry with the setting on and its file present
                                    // stays flagged; with the file missing, or the setting off,
                                    // the flag is cleared and a redraw requested.
                                    if (!(recheckFilesOnDownload && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        refresh = true;
                                    }
                                }

                                // a downloaded item is flagged if its file exists,
                                // otherwise its cached state is removed
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (recheckFilesOnDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                // start queued downloads if enabled
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent to download only when auto download is
                                // on and the item is downloadable and not a live stream.
                                if (autoFetchFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }

                                // reset the playing/streaming state if not the current service item
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItemPlaying)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item on this playlist is reset to STOPPED.
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // show playing or paused status of currently playing item
                            if (isServicePlaylist && isCurrentItemPlaying) {
                                // The service's current item is marked STREAMING or PLAYING while
                                // it plays and PAUSED while it is paused; a stopped service leaves
                                // the entry's state alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }

                // without an audio service, only check the cached files
                else {
                    // Without the playback service only cached flags and downloaded states are
                    // reconciled; continue skips entries that need no change, and every other
                    // tracked entry requests a redraw.
                    int tracks = activity.currentPlaylist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            // if the track has a cache entry, check its status
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // clear the flag if the cached file is gone
                                if (cacheItem.cached) {
                                    if (recheckFilesOnDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(fromUri, false);
                                }

                                // a downloaded item is flagged if its file exists,
                                // otherwise its cached state is removed
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (recheckFilesOnDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can return it as an Object.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and something changed.
            Boolean refresh = (Boolean)result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
