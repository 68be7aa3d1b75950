/*
 * Runs a playlist screen: a RecyclerView of tracks plus play, pause, previous, next, a seek bar
 * and shuffle and repeat indicators. Playback is delegated to a bound AudioService and downloads
 * to AudioCacheService; service state comes back through local broadcasts handled by
 * AudioServiceReceiver. A playlist is either built at once from four resource arrays or, when
 * expandable, loaded or expanded by the Audio39271_PlaylistManager service, which hands the result
 * over in a static slot and announces it to PlaylistManagerReceiver. Binding and receiver
 * registration happen in onStart and are undone in onStop. Shuffle and repeat modes, list scroll
 * position and the track-info dialog state are persisted between runs or recreations.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps on the controls, on rows and on long-pressed rows all end up in
 * methods of this activity.
 */
public class Audio39271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean initialized = true;
    /**
     * One static helper object is shared by every instance of this activity, so isHelperEnabled
     * asks the same object each time, always with the key "none".
     */
    private static AndromoActivity.ActivityHelper defaultHelper = new AndromoActivity.ActivityHelper();

    /**
     * Determines whether a startup screen has to be shown before this activity.
     *
     * @return <code>true</code> if it is necessary to start UI
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return defaultHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class list comes from a resource array rather than code, so changing which
        // activities are listed needs only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39271_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // onCreate looks up views inside this layout (the music_controls stub, the recycler, the
        // control buttons and the ad layout), so any layout swapped in must keep those ids.
        setContentView(R.layout.audio_main);
    }

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; together
     * with serviceBindPending it stops onStart and playTrack from binding a second time.
     */
    private boolean serviceBound;
    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; the broadcasts it carries stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    // Current track and playlist
    private Playlist playlist;
    /**
     * Only read as the fallback argument to ListNames.getName when share text comes out empty;
     * nothing in this class assigns it, so here it stays -1.
     */
    int currentTrackIndex = -1;

    // UI information
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * An ARGB literal with alpha 0xdf out of 0xff, used until applyThemeColors replaces it with
     * the toolbar theme's primary color or a color passed in.
     */
    private int primaryColor = (int)0xdfffffff;        // color used for imagebutton and primary textview
    /**
     * Starts equal to the primary default; applyThemeColors resets it to the primary color and
     * then, when a toolbar theme exists, derives it from that theme.
     */
    private int secondaryColor = (int)0xdfffffff;      // color used for indicators and secondary textview
    /**
     * Only set by applyColors when it receives a thread color other than -1, then painted onto the
     * music controls layout.
     */
    private int backgroundColor;
    /**
     * Refreshed from PodcastPreferences on each onStart so a change made elsewhere takes effect
     * when the screen becomes visible again.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects so no request outlives the connection it belongs
     * to.
     */
    private MetadataLoader cacheRequest;
    /**
     * Scroll offset of the track-info dialog's description; saved with the instance state and
     * reapplied after layout in onPrepareDialog, reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the content of the track-info dialog; handleDownloadResult fills
     * them, onPrepareDialog displays them, and they round-trip through the instance bundle so the
     * dialog survives rotation.
     */
    String trackTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is up; cleared by its OK button or cancel, and used on
     * recreation to choose a zero playlist age and to decide whether scroll position is saved.
     */
    boolean showingTrackInfo;
    /**
     * Holds the refresh item only when the menu was created with needRefresh set; null otherwise,
     * which makes the spinner methods fall back to the startProgressWhenReady flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * Taken from the binder's serviceRef when the playback connection comes up; many methods check
     * it for null because it is unset before binding and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set before bindService is called and cleared in onStop, so an onStart arriving while a bind
     * is still in flight does not bind again.
     */
    private boolean serviceBindPending = false;

    /**
     * Only set when cacheConnection reports a connection; context-menu actions fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // Receiver used to detect changes in playback state
    private AudioServiceReceiver audioServiceReceiver;

    // Service connection used to bind/unbind AudioService
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service's onBind must return a ServiceBinder, otherwise this cast throws
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed as soon as the reference exists, so the seek bar, times and
            // title reflect whatever the service is already doing.
            updatePlaybackControls();

            // When the service is paused on this same playlist the current-time label starts
            // blinking, matching what the Paused broadcast does if it arrived while unbound.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is handed this activity's playlist, with retries reset and
                // auto-resume off so it does not start by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance and points the adapter at it, so the list's current index and order
                    // are the ones the service plays; a different playlist on the service is left
                    // untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over playOnLoad; both are cleared
                // after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            // Icons are set from the saved preferences, which getShuffleMode and getRepeatMode
            // read before falling back to the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection used for AudioCacheService; it keeps the service reference for context-menu
     * actions and PlaylistCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Order kept: the service is pointed at audio_cache.dat before the per-activity file
            // Audio39271_cache.dat is merged and deleted.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39271_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the request here prevents a later call from using a request tied to a dead
            // connection.
            cacheRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false so the first tick hides the label.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; handleDownloadResult relies on this to touch views from a background
     * callback.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
     * ends the loop; it also ends once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; setProgress clamps it to 0 and
                    // the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views are found and wired first, then saved state is restored, then
        // the playlist is built or requested, and theme colors are applied last over the inflated
        // controls.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39271_activity_title);

        // Initialize music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is swapped for the music_controls layout; an inflated id of -1 (View.NO_ID)
            // leaves the inflated root's own id in place.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden so no empty space is reserved.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Hook up button presses to the appropriate event handler.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The recycler must exist in the layout: there is no null check, and later calls such as
        // recyclerView.getAdapter() assume it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore dynamic state when the activity is recreated
        boolean refreshingPlaylist = false;
        // Restores what onSaveInstanceState wrote; keys must match exactly between the two methods
        // or values silently come back as defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info lookup was running when the activity was
            // destroyed, which is treated like a refresh so the playlist is requested with age 0.
            if (pendingItem != null)
                refreshingPlaylist = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text and redisplays it before the service has connected.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are only honoured on a fresh launch; on recreation autoPlayTrack keeps its
        // -1 default so rotating does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // If the manager is not already busy, the playlist is built here; otherwise the running
        // load or expansion will broadcast its result later.
        if (! Audio39271_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39271_track_types, R.array.Audio39271_track_files);
            if (playlistExpandable) {
                // If we are restoring after an orientation change, don't reload the playlist even if it is old.
                needRefresh = true;
                // The age passed is 0 when restoring a track-info lookup or dialog and 86400000 ms
                // (24 hours) otherwise; how the age is applied is up to the playlist manager.
                loadPlaylist(refreshingPlaylist || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays, using the same path and owner class name as
                // expandPlaylist so both produce comparable playlists.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39271/playlist_341749_214224_39271";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39271_track_files,
                        R.array.Audio39271_track_titles,
                        R.array.Audio39271_track_descriptions,
                        R.array.Audio39271_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // With the manager busy, a fresh launch still has to know whether the playlist is
            // expandable; a recreation keeps the restored values, and the spinner is restarted if
            // an expansion is running.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39271_track_types, R.array.Audio39271_track_files);
            if (Audio39271_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    // Applies the primary color (the toolbar theme's when -1 is passed) and a secondary color
    // derived from it to the music controls.
    private void applyThemeColors(int threadColor) {
        // Apply primary parsedColor
        if (threadColor == -1) {
            // Get default from theme
            int foregroundColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means no toolbar theme attribute, in which case
            // primaryColor keeps its previous value.
            if (foregroundColor != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, foregroundColor));
        }
        else {
            // Use specific parsedColor passed in
            primaryColor = threadColor;
        }

        // Apply secondary parsedColor, using primary parsedColor as base if no toolbar theme was specified
        secondaryColor = primaryColor;
        int foregroundColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (foregroundColor != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, foregroundColor), primaryColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        // SRC_IN recolors the icon's opaque pixels with the given color while keeping its
        // transparency, so each icon takes the color as a tint.
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(primaryColor);

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(primaryColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(primaryColor);
    }

    /**
     * These flags decide which context-menu entries are offered and acted on: ringtone,
     * notification and alarm entries are off, share is on, and showShareAction places share in the
     * toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    @Override
    protected final void applyColors(int threadColor, int toolbarColor) {
        // A thread color of -1 leaves the background untouched; the toolbar color is passed on as
        // the primary color, with -1 again meaning the theme.
        if (threadColor != -1) {
            backgroundColor = threadColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(toolbarColor);
    }

    private static String getEventTag() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Lifecycle callbacks -------------------------------------------------------------------------

    /**
     * Called at the start of the visible lifetime.
     */
    @Override
    protected void onStart() {
        // Always call super
        super.onStart();
        // Re-read on each start so a player-type change made on another screen is picked up.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE, which creates the service if needed; the START action and
        // player type 0 are delivered with the bind intent.
        if (!serviceBound && ! serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so every onStart registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listens for the two results sent by SetRingtoneService; its handler currently acts on
        // neither.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Listens for load, save, expand and error results from the playlist manager; these drive
        // the playlist swaps handled in PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects, when audioService may still be null, so the controls
        // first show the disabled "no track" state.
        updatePlaybackControls();
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        // Always call super
        super.onRestart();
        // For expandable playlists, returning from stopped re-runs the step the manager last
        // completed: EXPANDED triggers a fresh expansion and SAVED a load with a 24-hour age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39271_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume() {
        // Always call super
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when activity loses user focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the scroll position and current track current even if the
        // process is later killed.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Called at the end of the visible lifetime.
     */
    @Override
    protected void onStop() {
        // Teardown mirrors onStart: the playlist is saved, the cache task cancelled, the service
        // unbound and all three receivers unregistered.
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so no second write
        // to Audio39271_playlist.json starts on top of it.
        if (playlistExpandable && !Audio39271_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding only when bound avoids an IllegalArgumentException for an unregistered
        // connection; clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Nulling seekBar ends the progressUpdater loop at its next tick, and both views are
        // looked up again by updatePlaybackControls and setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed, and the pending-start flag cleared, so a refresh result
        // arriving while stopped cannot leave it spinning.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the track-info task and dropping the item ensures no result is delivered into
        // a destroyed activity; the blink timer is stopped so it stops touching the label.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    // Retain instance during orientation change

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system keeps state across a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save and restore instance state

    /**
     * Called to save the state of the activity.
     *
     * @param savedInstanceState State information for reloading
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // The item is only written when non-null; on restore a missing key yields null, which
        // means no lookup was running.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is taken from the live view only while the dialog is shown; otherwise the
        // key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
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

    /**
     * Called to restore the state of the activity.
     *
     * @param savedInstanceState State information for reloading
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying the path, modes and owner,
     * then asks the manager to fill it from the resource arrays and save it to
     * Audio39271_playlist.json; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39271_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39271/playlist_341749_214224_39271";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The slot must be set before startService, since the manager reads it when the EXPAND
        // intent arrives.
        Audio39271_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39271_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39271_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39271_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39271_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39271_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the recycler, restores the saved scroll position and runs any
     * pending auto-play once the service is available.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;   //too early to call this method
        // The adapter is created once with this activity as context, context-menu listener and
        // item-click listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39271));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row saved by savePlaybackPosition; with no saved value the list
            // starts at row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts if the service is stopped, or paused on a different
                // playlist, so a paused track from this same playlist is not restarted; the
                // request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsOnService))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playOnLoad = false;
            }
            else if (playOnLoad) {
                boolean playlistIsOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsOnService))
                    playTrack(0);
                playOnLoad = false;
            }
        }
    }

    private int lastRotation = -1;

    // ItemClickListener methods
    private int autoPlayTrack = -1;
    private boolean playOnLoad;
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventTag = getEventTag();
        String activityTitle = getString(R.string.Audio39271_activity_title);
        // Logs a Play event with category "Audio" and label "Audio39271".
        Analytics.trackEvent("Audio", "Play", "Audio39271");
    }

    /**
     * The playlist's index is set first, then the item is looked up through the adapter, so both
     * must agree on positions; playback only starts when the adapter has an item and the service
     * reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter podcastListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = podcastListAdapter != null ? (AudioItem) podcastListAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // The whole playlist is handed to the service and the index travels in the
                // TRACK_INDEX extra, so the service can play that track and continue from it.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Forgetting the title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the reference exists but the binding was dropped, the same intent is used to
                // bind again; otherwise the controls are refreshed immediately.
                if (! serviceBound) {
                    serviceBindPending = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackControls();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file, separate from the per-activity getPreferences file, holds the
        // REPEAT_MODE and PLAYLIST_MODE names.
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, persists the enum name
     * with a synchronous commit, and shows the toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Shuffles the local playlist, then the service's; the service's copy is skipped when it
     * already has the same order as the local one, as happens when it is the same object adopted
     * in onServiceConnected, so it is not reshuffled into a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle the service's playlist twice when it is the one just shuffled
                boolean samePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (! samePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // The stored name is parsed with valueOf, which throws IllegalArgumentException for an
            // unknown name; with no stored value the default name OFF is used.
            String savedRepeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatModeName);
        }
        // This fallback to the playlist, then the service, then OFF only runs when the preferences
        // object itself is null.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // With nothing stored, SEQUENTIAL is the default; an unknown stored name makes valueOf
            // throw IllegalArgumentException.
            String savedShuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, the playlist's playback state name and its current index
     * to this activity's private preferences; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstChild = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as during layout or with an empty list, so
            // row 0 is stored instead.
            if (firstChild == -1)
                firstChild = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstChild);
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
    public boolean onCreateOptionsMenu(Menu menu)  {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction on, share is forced onto the toolbar with its icon; otherwise the
        // item is removed from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item only exists for expandable playlists; keeping a reference lets
        // startRefreshSpinner expand it, and a spinner requested before the menu existed is
        // started here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu gets the final say on the menu and its return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)  {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = null;
        MenuItem select = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                select = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (select != null)
                    select.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        subMenu = null;
        select = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts as the "off" item so any repeat mode other than ONE_TRACK or ALL_TRACKS
                // shows as off.
                int itemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK :
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        itemID = R.id.repeat_mode_all;
                        break;
                    default :
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemID);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemID = item.getItemId();
        switch (itemID) {
            // Repeat choices are only applied, and marked handled, when a playlist exists;
            // otherwise the item goes to the superclass.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle choices leave handled false, so the superclass is also given the item after
            // the mode changes.
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop :
                // Stop current playlist
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Only shows the "no current track" toast; no scrolling is done.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh :
                {
                    // Force a reload of the remote playlist
                    savePlaybackPosition();
                    expandPlaylist();
                    String eventTag = getEventTag();
                    String activityTitle = getString(R.string.Audio39271_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio39271");
                    Analytics.trackEvent("Audio", "Refresh", null);
                    handled = true;
                }
                break;
            // Share text is chosen in order: the service's now-playing text (unless it is the
            // no_track placeholder) plus the URI of a remote item, then the local playlist's
            // current item, then a name from ListNames. For example, with now-playing text "Psalm
            // 23" and a remote item, the text is the listening_to string for "Psalm 23", a space
            // and the item's URI.
            case R.id.share :
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ListNames.getName(this, currentTrackIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service holds a playlist that isSamePlaylist reports
        // as the same as this one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have phone service; only
        // PHONE_TYPE_NONE, for example a Wi-Fi-only tablet, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            int group = 0;
            if (ringtoneAllowed && hasPhoneService()) {
                group = 1;
                menu.add(group, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                group = 2;
                menu.add(group, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                group = 3;
                menu.add(group, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                group = 4;
                menu.add(group, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedChildIndex = item.getItemId();
        // An item id of -1 carries no row, so the item is passed to the superclass.
        if (selectedChildIndex == -1)
            return super.onContextItemSelected(item);
        int settingTypeGroup = item.getGroupId();
        if (settingTypeGroup == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedChildIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // pendingItem to start the lookup.
                    pendingItem = audioItem;
                    showDialog(3);   //asynchronously gets track info, and then shows it
                }
            }
            return true;
        }
        Intent intent = null;
        switch (settingTypeGroup) {
            // Ringtone, notification and alarm requests first need the write-settings permission,
            // then storage permission; each step may finish asynchronously, so the type and row
            // are kept in the pending fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(1, selectedChildIndex);
                    else
                        ensureWriteSettingsPermission(1, selectedChildIndex);
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(2, selectedChildIndex);
                    else
                        ensureWriteSettingsPermission(2, selectedChildIndex);
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        ensureStoragePermission(3, selectedChildIndex);
                    else
                        ensureWriteSettingsPermission(3, selectedChildIndex);
                }
                return true;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedChildIndex);
                        if (audioItem != null) {
                            String fullText = buildNowPlayingText(audioItem);
                            if (fullText.length() == 0)
                                fullText = getString(R.string.listening_to, ListNames.getName(this, currentTrackIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, fullText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Builds a PLAY intent for the chosen row, wraps it in a PendingIntent, and gives it
            // to the cache service to fire once the download finishes, so the track plays from the
            // downloaded file.
            case 11:            // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedChildIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (! audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code; with flags 0 an
                                // existing matching PendingIntent would be returned with its old
                                // extras, so distinct codes keep each row's index and title.
                                int requestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;

                                Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", selectedChildIndex);
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                                }

                                // The service needs this manager's prefix to reach the right playlist manager
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39271_PlaylistManager.getActionPrefix());

                                if (title != null && title.isEmpty() == false)
                                    serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                                // The play intent carries a PendingIntent that reloads
                                // Audio39271_playlist.json, so the service can rebuild the list
                                // itself.
                                Intent loadPlaylist = Audio39271_PlaylistManager.createLoadIntent(this, "Audio39271_playlist.json");
                                serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                // If the service is bound it is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY set carries the same play intent
                                // to it.
                                if (playIntent != null) {
                                    if (audioCacheService != null)
                                        audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    else {
                                        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    String eventTag = getEventTag();
                                    String activityTitle = getString(R.string.Audio39271_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio39271");
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            case 12:            // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedChildIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (! audioItem.type.isLiveStream()) {
                                // Live streams and items that are not downloadable are skipped;
                                // otherwise the download starts directly or through a DOWNLOAD
                                // intent with AUTOPLAY false.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri);
                                else {
                                    intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                return true;
            case 13:            // Cancel download
                // Cancelling only works while the cache service is bound; with no binding nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedChildIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            case 14:            // Play
                playTrack(selectedChildIndex);
                String eventTag = getEventTag();
                String activityTitle = getString(R.string.Audio39271_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39271");
                return true;
            case 15:            // Play
                playTrack(selectedChildIndex);
                String eventTag2 = getEventTag();
                String activityTitle2 = getString(R.string.Audio39271_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39271");
                return true;
            case 16:            // Pause
                // Pause and stop are only sent when this playlist is the one on the service and
                // the row is its current track, so acting on another row does not affect what is
                // playing.
                if (audioService != null &&  playlist != null) {
                    boolean playlistIsOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean setAsCurrentTrack = playlistIsOnService && playlist.isCurrentIndex(selectedChildIndex);
                    if (setAsCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:            // Stop
                if (audioService != null &&  playlist != null) {
                    boolean playlistIsOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean setAsCurrentTrack = playlistIsOnService && playlist.isCurrentIndex(selectedChildIndex);
                    if (setAsCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // For the current track the service seeks to 0 and the cache progress is reset; for
            // any other row only the cache progress is reset, which requires the cache service.
            // The list is redrawn only if something changed.
            case 18:               // Reset position
                if (audioService != null && playlist != null) {
                    boolean playlistIsOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refreshList = false;
                    boolean setAsCurrentTrack = playlistIsOnService && playlist.isCurrentIndex(selectedChildIndex);
                    if (setAsCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(selectedChildIndex), 0);
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(selectedChildIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        // notifyDataSetChanged redraws every row, since the adapter is not told
                        // which row changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:            // Delete cached file
                // Deletes the cached file directly when the cache service is bound, or through a
                // DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedChildIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Cancelled and dropped in onStop so its background loop stops at its next isCancelled check.
     */
    private PlaylistCacheTask playlistCacheTask;

    // Ringtone request waiting for a permission
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * If storage permission is already granted, the ringtone is set at once and the pending values
     * cleared; otherwise a request is made with the type as request code, so
     * onRequestPermissionsResult can map codes 1 to 3 back to ringtone, notification and alarm.
     */
    private void ensureStoragePermission(final int type, int childIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = childIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio39271.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
             // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            switch (type) {
                case 1: setRingtoneFromTrack(childIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneFromTrack(childIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneFromTrack(childIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, including codes passed to the superclass,
        // so a stale request cannot fire later.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a confirmation dialog; accepting opens the system write-settings screen for this
     * package with request code 50, and onActivityResult picks the flow up again.
     */
    private void ensureWriteSettingsPermission(final int type, int childIndex) {
        pendingRequestType = type;
        pendingTrackIndex = childIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE :
                    default : {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Write-settings is only a runtime permission from API 23 (M); below that it is treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * The one running track-info task, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * The last URI whose track-info lookup was recorded as bad; volatile because it may be read
     * and written from different threads, and it is kept in the instance bundle.
     */
    volatile String lastBadHtml;

    /**
     * Receives a finished lookup, possibly off the UI thread, clears the pending fields, and posts
     * the view work to the main-thread handler: the progress dialog is removed, the dialog fields
     * are filled and dialog 2 is shown.
     */
    void handleDownloadResult(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Stream metadata is used only when the info is neither null nor the value
                    // returned by ShoutcastInfo.empty(), compared by reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Stream with server metadata
                        String cr = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title, since two line separators are inserted; otherwise it
                        // is the item title alone.
                        if (info.getSongTitle().length() > 0)
                            trackTitle = item.title + cr + cr + info.getSongTitle();
                        else
                            trackTitle = item.title;
                        // Builds a five-line block: online or offline (status not 0 means online),
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + cr +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + cr +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for every lookup, so onPrepareDialog
                    // hides those sections; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether this URI was the last one recorded as
                    // bad.
                    if (isNewTrackHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Forgets the finished track info task.
    void removeAudioInfoHttpTasks() {
        pendingTask = null;
    }

    // Shows a new track info dialog from its top.
    void setTrackInfoFavoriteButtonState() {
        trackInfoScrollY = 0;
    }

    // Forgets the item whose track info was being fetched.
    void dismissWaitTrackInfo() {
        pendingItem = null;
    }

    // False for a missing track or the one whose 7.html was last found bad
    private boolean isNewTrackHtml(String track) {
        if (track == null || track.equals(lastBadHtml))
            return false;
        return true;
    }

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Uses the activity's managed dialogs: the system calls this once per id until removeDialog,
     * then onPrepareDialog before each showing, which is why content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2 :            // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK and on cancel stops the dialog from
                                // being shown again after rotation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            case 3 :            // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running task and removes the dialog so the next
                        // showDialog(3) creates it anew and onPrepareDialog starts a new lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2 :
            {
                // Each section (artist, album, year, stream info, description) follows the same
                // rule: heading, divider and text are shown when the value is non-empty and hidden
                // with GONE otherwise, so no empty headings appear.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackTitle != null && trackTitle.length() > 0)
                            titleView.setText(trackTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has been laid
                                // out; earlier, the description has no height and scrollTo would
                                // have no effect. This only happens when a description exists.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the lookup for pendingItem each time the progress dialog is shown: live
            // streams query the stream for metadata, assets are read through a file descriptor,
            // and other items by URI.
            case 3 :
            {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streaming content, get bitrate and other metadata if possible
                        if (isNewTrackHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio39271$16(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        } else
                            handleDownloadResult(item, ShoutcastInfo.empty());
                    } else {
                        pendingItem = item;
                        Audio39271$17 listener = new Audio39271$17(this, item);
                        // Assets are opened under the playlist's folder when there is one; for
                        // example, folder "audio" and URI "track.mp3" give "audio/track.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String fileSpec = item.uri;
                                String folderSpec = playlist != null ? playlist.folder : null;
                                if (folderSpec != null && ! "".equals(folderSpec))
                                    fileSpec = folderSpec + "/" + fileSpec;
                                // Without a playlist, as while it is still being reloaded, no
                                // folder prefixes the asset path.
                                task.execute(getAssets().openFd(fileSpec));
                            }
                            catch(IOException e1) {
                                // If the asset cannot be opened, pending fields are cleared before
                                // the handler post so the dialog cannot start a second lookup for
                                // the same item.
                                e1.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio39271$18(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // No item means there is nothing to look up, as when state was lost; an error
                    // event is logged.
                    if (handler != null) {
                        handler.post(new Audio39271$19(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen; resultCode is not used because that
        // screen does not report one, so the permission is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; neither changes
     * anything in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update once the ringtone is set
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Checks in order that external storage is mounted, a playlist and valid row exist, the item
     * is not a live stream, and for ringtones that the device has phone service; each failure
     * shows its own toast and stops before SetRingtoneService is started.
     */
    private void setRingtoneFromTrack(int index, int whichSetting) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (! mounted) {
            String ringtoneTypeName = ringtoneTypeLabel(whichSetting);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String ringtoneTypeName = ringtoneTypeLabel(whichSetting);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    return;
                }
                if (! hasPhoneService() && whichSetting == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The service receives the item, the playlist folder and the RingtoneManager type.
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", whichSetting);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and the callers only pass the three constants handled here.
     */
    private String ringtoneTypeLabel(int childIndex) {
        switch (childIndex) {
            case RingtoneManager.TYPE_RINGTONE : return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION : return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM : return getString(R.string.alarm_sound);
            default : throw new IllegalArgumentException("Invalid type: " + childIndex);
        }
    }

    /**
     * Builds the share text and wraps it in the listening_to string. With title "T", artist "A",
     * no album and year "Y", the text is "T (A, Y)"; a remote item gets a space and its URI
     * appended. Without a title the URI alone is used, or an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null)
                title = "";
            if (title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                if (year != null && year.length() > 0)
                    hasYear = true;
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbumYear = title + " (";
                    if (hasArtist) {
                        artistAlbumYear += artist;
                        if (hasAlbum)
                            artistAlbumYear += ", " + album;
                        if (hasYear)
                            artistAlbumYear += ", " + year;
                    }
                    else if (hasAlbum) {
                        artistAlbumYear += album;
                        if (hasYear)
                            artistAlbumYear += ", " + year;
                    }
                    else if (hasYear)
                        artistAlbumYear += year;
                    artistAlbumYear += ")";
                    title = artistAlbumYear;
                }
                if (! item.isRemote())
                    text = title;
                else {
                    if (title.length() > 0)
                        title += " ";
                    text = title + item.uri;
                }
            }
            else
                text = item.uri != null && item.uri.length() > 0 ? item.uri : "";
        }
        return getString(R.string.listening_to, text);
    }

    // View.OnClickListener methods ----------------------------------------------------------------

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and starts it at the playlist's current
                // index, or 0 with no playlist; it does nothing before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventTag = getEventTag();
                    String activityTitle = getString(R.string.Audio39271_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39271");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current
                // one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF :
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
    }

    /**
     * Starts the refresh spinner on the refresh menu item, or once the menu has been created.
     */
    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; without the item yet, the
        // request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;    //after onCreateOptionsMenu is called
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop nulls it. The controls are only
     * live when the service plays this playlist; otherwise everything is reset to the disabled "no
     * track" state and the rows are redrawn.
     */
    private void updatePlaybackControls() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            boolean isPlayingPlaylist = audioService != null && isPlayingPlaylist();
            if (isPlayingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // current file
                    int max = audioService.getDuration();
                    // Max and progress share the units of getDuration and getPosition, so
                    // the seek bar maps directly to positions.
                    seekBar.setMax(max);

                    // Only replace the title when none is shown yet
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the one-second progress loop only while playing; progressUpdater
                    // keeps rescheduling itself from then on.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the code fires this callback too,
                        // and without the fromUser check it would seek back into the track each
                        // tick.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                // The rows are redrawn so any per-row playing state shown by the adapter is
                // cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio39271_playlist.json no older than the given age;
     * success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maximumAgeInMillisecs) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.LOAD", null, this, Audio39271_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39271_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.action.SAVE", null, this, Audio39271_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39271_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent is sent,
        // because the manager reads the slot when handling it.
        Audio39271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist; in every other case
        // play shows, so exactly one of the two is visible.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        switch (shuffleMode) {
            case SEQUENTIAL :
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // Turn primary color on
            case SHUFFLE :
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // Defaults to sequential settings
            default :
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // The later call with SRC_IN replaces the first filter, so ALL_TRACKS is drawn in the
            // primary color like ONE_TRACK, with the plain repeat icon.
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

    /**
     * A single Toast is reused, so quick repeated taps update its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both time labels are looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    /**
     * The last title text set; saved in the instance bundle and compared with the no_track string
     * to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    // Stops the blinking of the current time and leaves it visible
    private void startTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the given playlist to the AudioService, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it plays, the item is
                    // searched in the new list, first as an item and then by URI. For example, a
                    // track at index 4 that moved to 7 after reloading is found and 7 becomes
                    // current.
                    if (newIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            newIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // This handover happens even when the service holds no playlist; only the early return
            // above leaves the service's playlist in place.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Left empty without calling super, so the base class's version does not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A broadcast receiver that receives state, position and text changes from AudioService and
     * keeps the controls up to date.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send the STATE extra with a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Stopped :
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        startTitleBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing :
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing :
                        updatePlaybackControls();
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        break;
                    // Paused swaps to the play button and starts the current-time blink; Playing
                    // and Preparing stop it again through startTitleBlink.
                    case Paused :
                        setPlayButtonsVisible(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default :
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; while stopped, a real text is
                // replaced by a blank unless the placeholder is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            text = "";
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Adopts playlists produced by the playlist manager, keeps the service in step with them, and
     * on expansion failure stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsUpdate must be computed before the playlist field is replaced, because it
                // compares the service's playlist with the old local one; after the swap it would
                // compare against the new list.
                boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored shuffle and repeat modes override those in the loaded playlist,
                    // so the user's choice survives a reload.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as after a load but without saving, since expandPlaylist asks the
                // manager to save after expanding; the spinner is stopped even if no playlist came
                // back.
                boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
                    // spinner, and the other errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING :
                            break;
                        case ERROR_EXPANDING :
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING :
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Registered by nothing in this class and ignores all broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items up to date with the files and the player
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio39271 activity;
        @Override
        protected final void onPostExecute(Object object) {
            boolean updateNeeded = ((Boolean)object).booleanValue();
            if (! isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected final Object doInBackground(Object... params) {
            boolean updateNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Consult flags once only
                boolean cacheDownloads = CacheSettings.isCacheEnabled();
                boolean downloadNow = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingOrQueuedItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;
                            boolean isPlayingOrQueued = audioItem.isSameAs(playingOrQueuedItem);
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(id);
                                // A row flagged cached loses the flag when caching is off, it has
                                // no file name, or its file no longer exists.
                                if (item.cached) {
                                    if (cacheDownloads == false || activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0 || ! new File(activity.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(id, false);
                                        updateNeeded = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPlayable = cacheDownloads && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (isPlayable)
                                        activity.audioCacheService.setFlag(id, true);
                                    else
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    updateNeeded = true;
                                }
                                // The state is read after the changes above, so it reflects any
                                // update those made to the same CacheItem object.
                                CacheItem.CacheState cacheState = item.state;
                                // Queue a queued item again, unless it is live audio
                                if (downloadNow && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                }
                                // If the item is playing and it is not current, stop it.
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! isCurrentList || ! isPlayingOrQueued)) {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // Mark the current item as playing, streaming or paused
                            if (isCurrentList && isPlayingOrQueued) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    updateNeeded = true;
                                }
                                else if (activity.audioService.isPaused() == true) {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing and paused states are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(id);
                                if (item.cached) {
                                    boolean isPlayable = cacheDownloads && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (isPlayable == false) {
                                        activity.audioCacheService.setFlag(id, false);
                                        updateNeeded = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPlayable = cacheDownloads && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (isPlayable)
                                        activity.audioCacheService.setFlag(id, true);
                                    else
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean result is unboxed in onPostExecute, which decides whether the list is
            // redrawn.
            return new Boolean(updateNeeded);
        }
        @Override
        protected final void onCancelled() {
        }
    }
}
