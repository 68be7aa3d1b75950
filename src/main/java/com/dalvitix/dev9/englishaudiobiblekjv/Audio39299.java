/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and keeps the play and
 * pause buttons, seek bar, time labels and title in step with the service's local broadcasts. When
 * the track arrays are not expandable, the playlist is built straight from resource arrays. When
 * they are expandable, the playlist manager service loads, expands or saves a JSON file and
 * reports back by broadcast, and the receiver takes the result from a static slot on that manager.
 * Lifecycle order matters: onCreate builds the views and starts loading; onStart binds the audio
 * service and registers three local receivers; onStop saves the playlist, unbinds and unregisters
 * them. A long press on a row opens a context menu for track info, sharing, ringtone, notification
 * or alarm sounds, and cache actions; the sound setters first pass through write-settings and
 * storage-permission steps.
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
 * The activity itself is the click listener for the transport buttons and both PlaylistAdapter
 * listeners, so the one instance is passed to the buttons and three times to the adapter's
 * constructor.
 */
public class Audio39299 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list is read from a string-array resource each time it is asked for, not
        // cached.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39299_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The layout has to contain the recycler id, because onCreate uses the RecyclerView
        // without a null check; every other view lookup tolerates a missing id.
        setContentView(R.layout.audio_main);
    }

    /** Request code for permission to set the media */
    private int pendingRequestType = -1;
    /**
     * Works together with pendingRequestType to carry the sound type (1 ringtone, 2 notification,
     * 3 alarm) and the track index across the asynchronous settings-screen and permission
     * callbacks. -1 in both means nothing is pending, and every cancel, deny or finish path resets
     * both.
     */
    private int pendingTrack = -1;

    /** Enabled types for the ringtone setter */
    private boolean ringtoneAllowed = false;
    /** Enabled types for the notification sound setter */
    private boolean notificationAllowed = false;
    /** Enabled types for the alarm sound setter */
    private boolean alarmAllowed = false;
    /** Enabled types for the share track */
    private boolean shareAllowed = true;
    /** Whether the "Share" action is shown on the action bar */
    private boolean shareActionVisible = true;

    /**
     * Set only by cacheConnection, so it is null until the cache service connects; cache actions
     * in the context menu then fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache connection; cleared together with metadataLoader when that service
     * disconnects.
     */
    private boolean cacheBound;
    /**
     * Cancelled with interruption and cleared in onStop, so a background reconciliation does not
     * outlive the visible screen.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader metadataLoader;

    /** Visibility state toggled by the blink timer */
    private boolean titleBlinkVisible = false;
    /** Controller for the audio service */
    private AudioService audioService;
    /** Stores the relevant audio values */
    private Playlist playlist;
    /** Receives messages from the audio service */
    private AudioServiceReceiver audioServiceReceiver;
    /** Reference to the play button */
    private ImageButton playButton;
    /** Reference to the pause button */
    private ImageButton pauseButton;
    /** Reference to the seek bar */
    private SeekBar seekBar;
    /** Reference to the total time */
    private TextView totalTimeView;
    /** Reference to the current time */
    private TextView currentTimeView;
    /** Reference to the state text */
    private TextView titleView;
    /**
     * Starting tint for the primary controls; applyColors replaces it only when the toolbar theme
     * attribute resolves or an explicit colour is passed, and otherwise this initial value stays.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyColors derives it from
     * primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Background of the music controls bar; written only when applyColors(int, int) receives a
     * colour other than -1.
     */
    private int musicControlsColor;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so repeated shuffle or repeat taps replace the text on screen instead of
     * queuing a new toast per tap.
     */
    private Toast toast = null;

    /** Checks whether the audio service is bound */
    private boolean serviceBound = false;
    /** Checks whether the audio service is binding */
    private boolean serviceBinding = false;
    /** Receiver for the ringtone setter service */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for the playlist broadcasts */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only get broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /** The currently selected list item index */
    int selectedIndex = -1;
    /** Index to play as soon as possible (optionally passed as a start parameter) */
    private int autoPlayIndex = -1;

    /**
     * Assumed non-null after onCreate; several methods call getAdapter on it without checking.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept so the refresh action view can be expanded or collapsed later.
     * It is null before the options menu exists or when the refresh action was removed, and
     * startRefreshSpin then only records startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spin was asked for before the menu existed; onCreateOptionsMenu starts
     * the spin then. Saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; decides whether onCreateOptionsMenu keeps or removes
     * the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is up; its OK and cancel handlers clear it. Saved so
     * a recreated activity knows the dialog was open, and onPrepareDialog fills the dialog only
     * while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Decided from the track types and files; gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected and updateAdapter act on it and clear it.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /** Reference to the track info dialog view */
    private View trackInfoView;
    /** The dialog's scroll Y value */
    int trackInfoScrollY;
    /**
     * These six strings plus trackInfoScrollY are what dialog 2 shows. fillTrackInfo or
     * TrackInfoMetadataListener writes them, onPrepareDialog reads them, and onSaveInstanceState
     * keeps them so the dialog can be rebuilt after recreation; a null or empty value hides its
     * row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** AudioItem we're showing track info for */
    AudioItem trackInfoItem;
    /** Asynchronous task for getting the track info */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the last live-stream URL whose info request came back as the empty ShoutcastInfo.
     * isNewUrl compares against it so a repeat request for that URL skips the network task. It is
     * written from a task callback, hence volatile, and saved under the key "LastBad7Html".
     */
    volatile String lastCheckedUrl;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * The last text passed to setTitle, even when the title view was missing. Other methods
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved and restored across recreation.
     */
    private String statusText;

    /** Binds the audio service */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs after bindService succeeds: takes the service, redraws the controls, reconciles the
        // activity's playlist with the service's, then runs any pending auto-play and refreshes
        // the mode icons.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference that get() may return as null. The later null checks
            // allow for that, but serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Redraws before the playlist handover, so the controls show the service's state as
            // soon as it connects.
            updatePlaybackUi();

            // When the service is paused on this playlist, stopTitleBlink starts the blink timer
            // so the current time flashes.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTitleBlink();
            }

            // playlist is still null while the manager service is loading an expandable playlist;
            // the handover then happens in PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist bindingPlaylist = audioService.getPlaylist();
                // The service already has a non-empty playlist. The activity adopts that object
                // only if it is the same playlist, so the current index and shuffle order stay the
                // service's; a different playlist keeps playing untouched.
                if (bindingPlaylist != null && bindingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(bindingPlaylist)) {
                        // swap the loaded playlist for the service playlist
                        playlist = bindingPlaylist;
                        // Resets the service's retry count and turns off auto-resume before any
                        // new command, as the other handovers in this activity do.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the service's object too, so the rows show the
                        // live current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(bindingPlaylist);
                        }
                    }
                } else {
                    // give service the loaded playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An AutoPlayTrack index from the launch intent takes priority over
                // autoStartPending. Both are cleared afterwards, so a later reconnect does not
                // restart the track: launched with AutoPlayTrack 3, playTrack(3) runs and
                // autoPlayIndex goes back to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The icons are set from the saved modes, which take priority over what the service
            // reports.
            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Binds the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is taken from the same ServiceBinder type as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Order matters: the service is first pointed at the shared file name audio_cache.dat,
            // then given this activity's own file name through mergeAndDelete.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39299_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The metadata loader is dropped together with the connection.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /** Toggles the visibility of the current time */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible. titleBlinkVisible
        // holds the value for the next tick: starting from false, the label goes invisible and the
        // flag becomes true, so the next tick shows it again.
        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTime has looked the label up.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /** Updates the seek bar once per second while playing */
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling update chain: each run shows the position and posts itself again after
        // 1000 ms only while the service is playing. After a pause or stop it ends at the next
        // tick, and updatePlaybackUi starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressValue = audioService.getPosition();
                    // A position of -1 means unknown; the bar gets -1, which SeekBar clamps to its
                    // minimum, and the label shows 0:00.
                    if (progressValue != -1) {
                        seekBar.setProgress(progressValue);
                        setCurrentTime(TimeFormatter.format(progressValue));
                    } else {
                        seekBar.setProgress(progressValue);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar. Once onStop nulls seekBar, the next tick finds
                        // it null and the chain ends.
                        seekBar.postDelayed(Audio39299.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then either starts the playlist
        // manager or builds the playlist at once; the service is bound later in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39299_activity_title);

        // setInflatedId(NO_ID) lets the inflated root keep the id from the music_controls layout,
        // which applyColors(int, int) later looks up.
        ViewStub vstub = (ViewStub) this.findViewById(R.id.music_controls);
        if (vstub != null) {
            vstub.setLayoutResource(R.layout.music_controls);
            vstub.setInflatedId(View.NO_ID);

            View musicControls = vstub.inflate();

            if (musicControls == null) {
                vstub.setVisibility(View.GONE);
            }
        }

        // get the buttons and set the click listeners
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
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

        // Fixed size and a vertical LinearLayoutManager; layoutManager is kept for savePosition
        // and for the scroll restore in updateAdapter.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean shouldLoadPlaylist;

        // On recreation, shouldLoadPlaylist starts from the ShowingTrackInfo flag and becomes true
        // when a track info lookup was pending. Either case later sends a max age of 0 instead of
        // one day to the playlist load.
        if (savedInstanceState != null) {
            shouldLoadPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldLoadPlaylist;
            // Restores the URL whose stream info was empty, so a reopened info dialog does not
            // query it again.
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                shouldLoadPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is put back into the title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            shouldLoadPlaylist = false;
        }
        Intent intent = this.getIntent();
        // Extras are read only on a fresh start. After recreation autoPlayIndex stays -1, so a
        // rotation does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // When the manager service is already loading or expanding for this playlist, no new
        // request is sent; the activity waits for its broadcast and shows the spinner if an
        // expansion is running.
        if (!Audio39299_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39299_track_types, R.array.Audio39299_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked values: on a fresh launch, loadPlaylist(86400000) asks for the saved file
                // with a one-day (24 × 60 × 60 × 1000 ms) maximum age; when restored with the info
                // dialog open, or with a lookup pending, it passes 0.
                loadPlaylist(!showingTrackInfo && !shouldLoadPlaylist ? 86400000L : 0L);
            } else {
                // create the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same path string; keep the two in step.
                builder.path = "Audio39299/playlist_341749_214224_39299";

                builder = builder.addTracks(this, R.array.Audio39299_track_files, R.array.Audio39299_track_titles, R.array.Audio39299_track_descriptions, R.array.Audio39299_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = shuffleMode();
                builder.repeatMode = repeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The expandable flag is computed only on a fresh start; on recreation the saved
                // value from the bundle is kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39299_track_types, R.array.Audio39299_track_files);
            }
            if (Audio39299_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the rotation; it is only read when a display
        // is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the primary colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Applies the control colors; -1 takes the primary color from the toolbar theme
     */
    private void applyColors(int color) {
        // -1 means the primary colour comes from the theme's toolbar context. If that theme
        // attribute does not resolve (resId 0), primaryColor keeps its previous value; any other
        // argument is used as given.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = color;
        }

        // The secondary colour starts equal to the primary and, when the toolbar theme resolves,
        // is computed from the themed context with the primary colour as input.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // The play, pause, previous and next buttons, the title and both time labels get the
        // primary tint. The shuffle and repeat indicators get the secondary tint, which
        // updateShuffleIcon and updateRepeatIcon later swap for the primary one to show a mode is
        // on.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int colour, int defaultText) {
        // A colour of -1 leaves the controls background as it was. defaultText is passed on
        // unchanged, so -1 there makes the theme be read again.
        if (colour != -1) {
            musicControlsColor = colour;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyColors(defaultText);
    }

    /**
     * Returns the standard event name for button clicks and actions
     * @return lowercase action_category
     */
    private static String eventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds the audio service and registers the three local receivers; onStop undoes each
        // step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService and cleared in onStop after unbinding, so a
        // second onStart does not bind twice. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            // bind to playback service
            serviceBinding = true;
            Intent bindIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls them again, so
        // each start and stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            // The five audio service broadcasts handled by AudioServiceReceiver: state,
            // now-playing text, position, track change and error.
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

        // Result broadcasts from the ringtone service started by setRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The five playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws with whatever is known now; until onServiceConnected runs, the controls show the
        // no-track state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is reloaded. An EXPANDED status triggers a new expansion and
        // returns; a SAVED status loads the file with a one-day maximum age; any other status does
        // nothing.
        super.onRestart();

        // Only reload playlist if it's expandable
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio39299_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Stores the list scroll position and playback state in the activity's own preferences;
        // updateAdapter reads listIndex back to scroll there.
        super.onPause();

        // save the current list position
        this.savePosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Reloads the banner into the same layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Order: save the playlist, cancel the cache task, unbind, unregister the receivers, drop
        // view references, then stop the spinner.
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the playlist file do not overlap.
        if (playlistExpandable && !Audio39299_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView is dropped so setTitle finds the view again; seekBar is dropped so the
        // progress chain stops at its next tick.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info lookup so it does not deliver into a finished activity, and
        // forgets the item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // Stops the blink timer so its runnable no longer fires.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys written here must match those read in onCreate; renaming one side loses that
        // value on recreation.
        super.onSaveInstanceState(state);

        // The item is saved only while a lookup is pending; onCreate treats its presence like an
        // open info dialog.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastCheckedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the dialog scroll y if we're showing it
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PLAYLIST MANAGER

    private void expandPlaylist() {
        // Builds a playlist shell with path, modes and owner but without adding tracks, and places
        // it in the manager's static slot. The manager is then started with the resource array
        // ids, the JSON file name and a save-after-expanding request. The result comes back as
        // PLAYLIST_EXPANDED.
        Intent expandManagerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39299_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39299/playlist_341749_214224_39299";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39299_PlaylistManager.setCurrentPlaylist(builder.build());
        expandManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39299_track_files);
        expandManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39299_track_titles);
        expandManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39299_track_descriptions);
        expandManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39299_track_types);
        expandManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39299_playlist.json");
        expandManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandManagerIntent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpin();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ADAPTER

    private void updateAdapter() {
        // Returns early if called before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners and the row
        // layout; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39299));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row that savePosition stored, or row 0 if none
        // was stored.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Also acts on pending auto-play, for the case where the playlist arrives after the
        // service bound. A track starts only if the service is stopped, or paused on another
        // playlist, so it never interrupts current playback: with the service playing anything,
        // autoPlayIndex is cleared and nothing starts.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean bindingPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !bindingPlaylistActive) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no pending start, this returns before the final reset.
                if (!autoStartPending) {
                    return;
                }
                boolean bindingPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !bindingPlaylistActive) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // ITEM CLICK HANDLERS

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        // Plays first, then records the "Play" analytics event.
        playTrack(position);

        eventName();
        getString(R.string.Audio39299_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39299");
    }

    /**
     * Plays the selected track
     * @param index index of the list item that was clicked
     */
    private void playTrack(int index) {
        // The playlist's current index is set before anything else, so the service receives the
        // new selection. Without a bound service nothing else happens. Otherwise the service takes
        // the playlist and gets a play intent through startService, so it keeps running after this
        // activity unbinds.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter is asked for the row's item; a null item means no play request is sent.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);

            startService(playIntent);

            // titleView is dropped so the next setTitle looks the view up again.
            titleView = null;

            // A service reference that is not bound (after a disconnect) is bound again with the
            // same play intent, and the UI is redrawn later in onServiceConnected.
            if (!serviceBound) {
                // start and bind to the service
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Returns the audio preferences file
     */
    private SharedPreferences prefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from the activity's
        // own preferences that savePosition uses for the list position and track.
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves and shows the repeat mode icon
     * @param repeatMode one of the repeat modes
     * @param message    toast message to show
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, the local playlist and the icon, then stores it. The
        // options menu passes a null message, so no toast shows; the repeat button passes text,
        // which shows one.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences pref = prefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored by enum name. repeatMode() reads it back with valueOf, which throws for
                // an unknown name, so renaming an enum constant breaks saved values.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves and shows the playlist mode icon
     * @param playlistMode one of the shuffle modes
     * @param message     toast message to show
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        // Switching to SHUFFLE reshuffles the local playlist; switching to SEQUENTIAL only sets
        // the mode and does not reorder anything here.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist bindingPlaylist = null;
        if (audioService != null) {
            bindingPlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order does not already match the
        // local one, so after a shared shuffle the two lists keep the same order.
        if (bindingPlaylist != null) {
            bindingPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !bindingPlaylist.hasSameOrder(playlist)) {
                    bindingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences pref = prefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Stored by name under PLAYLIST_MODE, read back by shuffleMode().
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the saved repeat mode.
     * @return the stored mode, or the current one if not in prefs, or the bound playback controller's, or off
     */
    private Playlist.RepeatMode repeatMode() {
        // getString always returns the stored name or OFF, so the later fallbacks to the playlist
        // and the service are reached only when the preferences object is null. A fresh install
        // gives OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = prefs();
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Returns the saved playlist mode.
     * @return the stored mode, or the current one if not in prefs, or the bound playback controller's, or sequential
     */
    private Playlist.ShuffleMode shuffleMode() {
        // Same lookup as repeatMode: the stored name or SEQUENTIAL, and the fallbacks only without
        // a preferences object.
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = prefs();
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the list position and player state
     */
    private void savePosition() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }
        // -1 is returned when no row is fully visible, as with an empty list or a row taller than
        // the screen, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Playback state and current track are written only when a playlist exists;
                // listIndex is written either way.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // OPTIONS MENU HANDLERS

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, shows or removes the share action, keeps the refresh item
        // only for expandable playlists, then lets the base class finish the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so startRefreshSpin can expand it. A spin asked for
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked entries follow the saved modes even after
        // the buttons changed them. Any shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemResId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemResId = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = shuffleMenu.findItem(menuItemResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = repeatMode();

                // OFF and any value not listed map to the "off" entry.
                int menuItemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(menuItemResId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled tells the base class whether to see the item. The shuffle cases leave it false,
        // so those items also go to the superclass.
        boolean handled = false;
        int itemResId = item.getItemId();
        switch (itemResId) {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then runs a fresh expansion with its spinner and
            // records two Refresh events.
            case R.id.refresh:
                savePosition();
                this.expandPlaylist();

                eventName();
                getString(R.string.Audio39299_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39299");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The repeat entries act only when a playlist exists; otherwise the item falls through
            // to the superclass.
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
            case R.id.share: {
                String trackInfoText = "";
                // First choice is the service's now-playing text, unless it is empty or the
                // no-track placeholder. For a remote item the URI is appended: text "Psalm 1" and
                // URI u give the listening_to string for "Psalm 1", then " u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfoText = getString(R.string.listening_to, title);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (trackInfoText.length() > 0) {
                            trackInfoText += " ";
                        }
                        trackInfoText += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfoText = listeningText(playlist.getCurrentItem());
                }

                // if it's nothing, put the list name there
                if (trackInfoText.length() == 0) {
                    // Falls back to the list name for selectedIndex.
                    trackInfoText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                }

                // Plain-text ACTION_SEND so any app that accepts shared text can receive it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent as a service intent, like every transport command here.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive() {
        // True only when both exist and the service holds this same playlist; the buttons, seek
        // bar and receivers act on the service only then.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fills the context menu for a list item
     * @param menu     the context menu
     * @param position the position of the item clicked
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids carry the action and item ids carry the track position; onContextItemSelected
        // decodes both. Group 6 is info, 1 ringtone (phones only), 2 notification, 3 alarm and 4
        // share, each shown only when its flag is set.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the generic header, but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handler for the context menu item clicks; the group id selects the action, the item id the track
     * @param item the selected menu option
     * @return true if handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track position arrives as the item id; -1 means the item is not one of these
        // entries.
        int contextItem = item.getItemId();
        if (contextItem == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog(3) then starts the
        // lookup that matches the item's type.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(contextItem);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    trackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 run two steps. If system settings can be written, the storage permission
        // step follows at once; otherwise the write-settings screen opens first and
        // onActivityResult continues. Example: group 2 on API 23 without the grant goes
        // requestWriteSettings(2, pos), then the settings screen, result 50,
        // requestStoragePermission(2, pos), and setRingtone with TYPE_NOTIFICATION.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, contextItem);
                        break;
                    }
                    requestWriteSettings(1, contextItem);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, contextItem);
                        break;
                    }
                    requestWriteSettings(2, contextItem);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, contextItem);
                        break;
                    }
                    requestWriteSettings(3, contextItem);
                }
                break;
            // Shares one row's description; a missing playlist or item gives an error toast
            // instead.
            case 4:
                if (shareAllowed) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(contextItem);
                        if (shareItem != null) {
                            String trackInfoText = listeningText(shareItem);
                            if (trackInfoText.length() == 0) {
                                trackInfoText = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Downloads the track and plays it when done. A PLAY intent for AudioService carries
            // the index, player type, playlist id, manager prefix, title and a PendingIntent that
            // loads the playlist file. It is wrapped in its own PendingIntent that the cache
            // service fires after the download.
            case 11:
                // download, then play when done
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(contextItem);
                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // so it does not match and reuse an earlier PendingIntent for an equal
                        // intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", contextItem);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39299_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio39299_PlaylistManager.createLoadIntent(this, "Audio39299_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent carries the same URI and autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio39299_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39299");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cache only: the same checks as group 11, but with no autoplay intent.
            case 12:
                // download only, don't autoplay
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(contextItem);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem purgeItem = playlist.getItem(contextItem);
                    if (purgeItem != null) {
                        audioCacheService.cancelDownload(purgeItem.uri);
                    }
                }
                break;
            // Both ids start the track just as a row tap does.
            case 14:
            case 15:
                playTrack(contextItem);
                eventName();
                getString(R.string.Audio39299_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39299");
                break;
            // Pause and stop (17) act only when the row is the current track of the playlist the
            // service holds; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // reset the progress of the track, rewinding it if it's the current one
                if (audioService != null && playlist != null) {
                    // The current track is also rewound with seekTo(0); for other rows only the
                    // stored progress is reset, which needs the cache service. The rows are
                    // redrawn only when something was reset.
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(contextItem), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(contextItem), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(contextItem);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every group handled above returns true even
                // when its action was skipped.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks for file save permission and requests it if necessary
     */
    private void requestStoragePermission(int ringtoneType, int contextItemId) {
        // The pending pair is stored first so the dialog and permission callbacks can finish the
        // job. There are three paths: permission granted sets the sound now; a previously denied
        // permission shows a rationale dialog first; otherwise the system request runs directly.
        // The request code is the sound type, 1 to 3, which onRequestPermissionsResult maps back.
        pendingRequestType = ringtoneType;
        pendingTrack = contextItemId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestType at click time, which is the type stored
                                // when the dialog opened.
                                ActivityCompat.requestPermissions(Audio39299.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // The request code is the sound type, so the result callback knows which sound to set.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // permission is already available, set the sound
        switch (ringtoneType) {
            case 1:
                setRingtone(contextItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(contextItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The sound was set synchronously, so nothing is pending any more.
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    /**
     * Shows a permission request dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        // One listener serves both buttons and tells them apart by `which`; the back key or a tap
        // outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Handles callback from permission requests
     * @param requestCode  the request ID
     * @param permissions  ignored
     * @param grantResults results of permission(s) requested, only one for this activity
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode is the sound type from requestStoragePermission. An empty result array, as
        // when the request is interrupted, or a denial leaves the sound unset. The pending pair is
        // cleared in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    /** Asks the user to grant the permission to write system settings */
    private void requestWriteSettings(int requestType, int track) {
        // Opens the system screen for managing this app's write-settings grant. Request code 50
        // brings the user back to onActivityResult, which re-checks the grant.
        pendingRequestType = requestType;
        pendingTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        });
    }

    /** Returns true if the activity can write system settings */
    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so the check is true there;
        // Settings.System.canWrite only exists from API 23.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // TRACK INFO ACTION

    /**
     * Shows the track info dialog for the given item
     * @param item        the track that was selected
     * @param metadataObj the stream information, if any
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadataObj) {
        // Called from lookup callbacks. The task and item fields are cleared at once, and the
        // dialog work is posted to the UI thread: remove progress dialog 3, fill the fields, reset
        // scroll, show dialog 2, then log an event. An empty stream result first sets
        // lastCheckedUrl to the URL, so isNewUrl is false and the "Invalid 7.html" label is
        // logged.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadataObj);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns true iff the given URL is not null and differs from the last checked one
     */
    private boolean isNewUrl(String url) {
        // A null URL always counts as not new.
        return url != null && !url.equals(lastCheckedUrl);
    }

    /**
     * Receives tag metadata for file and asset tracks and fills the same fields that fillTrackInfo
     * does. Null metadata leaves artist, album and year empty, so those rows are hidden, and the
     * stream block is always empty. It removes progress dialog 3 before showing dialog 2.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
        final Audio39299 owner;
        final AudioItem item;

        TrackInfoMetadataListener(Audio39299 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoItem = null;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info","MediaMetadata");

        }
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, and onPrepareDialog
     * refills it every time it is shown. Id 2 is the info alert, whose OK and cancel both clear
     * showingTrackInfo. Id 3 is the indeterminate progress shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // progress dialog; cancelling it cancels the track info task
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
        // For id 2, each of the five optional rows (artist, album, year, stream info, description)
        // shows its heading, divider and text only when its value is non-empty, and hides all
        // three otherwise. A missing title shows track_has_no_title.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // on the next layout run, scroll to the saved y position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog's layout; it only
                        // happens when the description row is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A local copy, because showTrackInfo clears trackInfoItem before the posted work
            // runs.
            final AudioItem copyOfItem = trackInfoItem;
            if (copyOfItem != null) {
                if (copyOfItem.type.isLiveStream()) {
                    if (isNewUrl(copyOfItem.uri)) {
                        trackInfoItem = copyOfItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo result) {
                                // A null result becomes ShoutcastInfo.empty(). Only the shared
                                // empty instance, compared by identity as in fillTrackInfo, marks
                                // the URL so it is not queried again.
                                ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty();
                                if (info == ShoutcastInfo.empty()) {
                                    lastCheckedUrl = copyOfItem.uri;
                                }
                                showTrackInfo(copyOfItem, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{copyOfItem.uri});
                        return;
                    }
                    showTrackInfo(copyOfItem, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = copyOfItem;
                // For files and assets the dialog shows the file's artist, album and year, filled
                // by TrackInfoMetadataListener.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo result) {
                        showTrackInfo(copyOfItem, ShoutcastInfo.empty());
                    }
                };

                if (copyOfItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoMetadataListener(this, copyOfItem));
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = copyOfItem.uri;
                        String assetsFolder = playlist != null ? playlist.folder : null;
                        // An asset path is prefixed with the playlist folder when the folder is
                        // non-empty. For example, folder "audio" and url "a.mp3" give
                        // "audio/a.mp3".
                        String path = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + assetPath : assetPath;
                        // openFd works only for assets stored uncompressed; a compressed one
                        // throws FileNotFoundException, an IOException that the catch below
                        // handles.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // On failure the dialog still appears, showing only the title and
                        // description from the item.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(copyOfItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read as a file path.
                FileInfoTask fileInfoTask = new FileInfoTask(new TrackInfoMetadataListener(this, copyOfItem));
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{copyOfItem.uri});
                return;
            }
            // no item was set, dismiss the dialog with a toast
            if (handler != null) {
                handler.post(new TrackInfoUnavailableRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is ignored and the grant is checked again. If
        // granted with a valid pending pair, the flow goes on to the storage permission step; if
        // not granted, the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // RINGTONE

    /**
     * Returns true iff the device has phone functionality (e.g. not just Wifi)
     */
    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Passes the selected track to the service that sets it as the given sound type
     * @param trackIndex   the index of the track in the playlist
     * @param ringtoneType the RingtoneManager type
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // the sound is copied to external storage
        String storageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the toast names the sound type. Then the
        // playlist, a valid index and an item are checked in turn, each failure with its own
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // never allowed for streams
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones are refused on devices without telephony, while notification
                        // and alarm sounds are still allowed. The service receives the item, the
                        // playlist folder and the type, and reports through SetRingtoneReceiver.
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the human-readable type name
     * @param ringtoneType RingtoneManager type
     * @return human-readable text version of constant
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers only pass those three.
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Returns the "listening to" text for the given AudioItem
     * @param item the track to show text for
     * @return the descriptive text
     */
    private String listeningText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty: title "Track
        // 1", album "Book" and artist "Reader" give "Track 1 (Book, Reader)". A remote item
        // appends " " and its URI. With no title only the URI is used, and a null item gives an
        // empty name; either way the result goes through listening_to.
        String descriptiveName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += item.album;
                        if (haveArtist) {
                            title += ", " + item.artist;
                        }
                        if (haveYear) {
                            title += ", " + item.year;
                        }
                    } else {
                        if (haveArtist) {
                            title += item.artist;
                            if (haveYear) {
                                title += ", " + item.year;
                            }
                        } else {
                            if (haveYear) {
                                title += item.year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                descriptiveName = title;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    descriptiveName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, descriptiveName);
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the view id; a null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Sends play for the local playlist's current index, or 0 with no playlist, after
            // handing the playlist to the service. Nothing is sent until the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                eventName();
                getString(R.string.Audio39299_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39299");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it is asked to move; otherwise only the local
            // selection moves and the rows are redrawn, with nothing played.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the saved mode, with a toast naming the new state.
            if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = repeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With the menu built, the refresh item's action view is expanded now; otherwise the request
     * is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred request, so a menu built later does not start spinning.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again each time, since onStop nulls the field. When the service
     * plays this playlist, the bar, times and title follow the service and a drag listener is
     * attached; otherwise every control falls back to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no status is set, or it shows the no-track placeholder, so an error message
                    // set earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int progressValue = audioService.getPosition();
                    if (progressValue != -1) {
                        seekBar.setProgress(progressValue);
                        setCurrentTime(TimeFormatter.format(progressValue));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows 0:00.
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second update chain only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek. isPlaylistActive is checked again at drag time,
                // since the service may have switched playlists after this listener was attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Inactive path: disabled bar at 0, play button shown, times 0:00, placeholder title,
            // blink timer stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the playlist file
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // The manager loads Audio39299_playlist.json if it is no older than the given age and
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
        // expand from resources.
        Intent loadManagerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.action.LOAD", null, this, Audio39299_PlaylistManager.class);
        loadManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39299_playlist.json");
        loadManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(loadManagerIntent);
    }

    /**
     * Asks the playlist manager to save the playlist file
     */
    private void savePlaylistFile() {
        // The playlist, which may be null, is passed through the manager's static slot before the
        // SAVE request starts.
        Intent saveManagerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.action.SAVE", null, this, Audio39299_PlaylistManager.class);
        saveManagerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39299_playlist.json");
        Audio39299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveManagerIntent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist, and
        // exactly one of play and pause is visible: with the service playing another playlist,
        // play is shown.
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the primary tint; SEQUENTIAL and any other value
     * reset the drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own icon; ALL_TRACKS and OFF share the repeat icon and differ only in
     * tint, primary against secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are dropped; one Toast is reused, so rapid calls replace its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The label lookups here and in setCurrentTime are lazy and cached; a missing view makes the
     * call do nothing.
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives and is saved
     * across recreation.
     */
    private void setTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Stops the blink timer and leaves the current time visible; does nothing until the label has
     * been looked up.
     */
    private void startTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer, which flashes the current time while playback is paused.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks whether the
     * cache service's file path exists on disk. It is called from CacheUpdateTask's background
     * thread.
     */
    private boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Fills the track info fields from the item and the stream information
     * @param item         the track
     * @param metadataItem the stream information, or the empty instance
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadataItem) {
        // Real stream info, meaning anything other than the shared empty instance, gets the song
        // title on its own paragraph after the item title, plus a stats block. Item "Radio" and
        // song "Hymn" give "Radio", two line separators, "Hymn". A non-zero status reads as
        // online.
        if (metadataItem != null && metadataItem != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // put the title ahead of the stream title if it exists
            if (metadataItem.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadataItem.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = getString(metadataItem.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            trackInfoShoutcast =
                    status + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadataItem.currentListeners, metadataItem.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadataItem.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadataItem.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadataItem.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Here no tags were read: artist, album and year are blanked. The dialog then hides those
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the bar up if onStop dropped it, then zeros the bar and the label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track selected
     */
    private void mergePlaylist(Playlist storedPlaylist) {
        // Hands a loaded playlist to the service without losing its place. If the service holds a
        // different playlist, nothing is handed over. If the service holds the same playlist in
        // another form, the stored copy's current index is moved to the service's item, and the
        // service's state is copied before the handover.
        if (audioService != null && storedPlaylist != null) {
            Playlist bindingPlaylist = audioService.getPlaylist();
            if (bindingPlaylist != null) {
                Playlist.sync();
                if (!bindingPlaylist.matches(playlist)) {
                    if (!bindingPlaylist.isSamePlaylist(storedPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept when its item is the service's current
                    // item; otherwise the stored list is searched by item, then by URI. Example:
                    // service item X, stored list with X at index 2, gives index 2.
                    int trackIndex = bindingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(bindingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = storedPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = storedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the stored selection as it was.
                    if (storedPlaylist.isValidIndex(trackIndex)) {
                        storedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                storedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(storedPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void refreshModeIcons() {
        // Both icons follow the saved modes.
        updateShuffleIcon(shuffleMode());
        updateRepeatIcon(repeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Overridden with an empty body, so the superclass's version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // SET RINGTONE RECEIVER

    /**
     * Handles messages broadcast by the service that sets the ringtone in the background
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // PLAYLIST MANAGER RECEIVER

    /**
     * Handles messages broadcast by the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results from the playlist manager. LOADED and EXPANDED swap in the manager's
         * playlist with the saved modes, merge it with the service and redraw; LOADED also saves
         * it back and refreshes playback UI. NOT_LOADED starts an expansion from resources. An
         * ERROR with ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because it compares the service's
                // playlist with the previous local one.
                boolean mergeWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist managerPlaylist = Audio39299_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updateAdapter();
                    refreshModeIcons();
                    // Writes the loaded playlist, now carrying the saved modes, back through the
                    // manager.
                    savePlaylistFile();
                    if (mergeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // No save here: expandPlaylist already asked the manager to save after expanding.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mergeWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist syncPlaylist = Audio39299_PlaylistManager.getCurrentPlaylist();
                if (syncPlaylist != null) {
                    playlist = syncPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updateAdapter();
                    refreshModeIcons();
                    if (mergeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39299.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name, so the manager must send a
                    // PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    ////////////////////////////////////////////////////////////////////////////////////////////
    // AUDIO CACHE SERVICE RECEIVER

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // AUDIO SERVICE RECEIVER

    /**
     * Receives broadcasts from the audio service and updates the state accordingly
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so playback from
         * another screen does not drive these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                // Preparing shows the pause button and zeroed time; Stopped resets and blanks the
                // title unless it shows the placeholder; Playing does a full refresh, which
                // restarts progress updates; Paused starts the blink timer.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current-track marking follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progressValue = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressValue);
                    setCurrentTime(TimeFormatter.format(progressValue));
                }
                return;
            }
            // An empty or missing text shows the no-track placeholder. While stopped, a
            // non-placeholder title is blanked instead: stopped with title "Track 1" and new text
            // "Track 2" gives an empty title.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitle(nowPlayingText);
                return;
            }
            // Only ERROR with a message changes the title; TRACK_CHANGED is accepted but does
            // nothing here.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the files and the player
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio39299 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdateAdapter = (Boolean) result;
            if (!isCancelled() && needUpdateAdapter && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs only with a playlist and a bound cache service. The loops check isCancelled
            // before every item, so the cancel in onStop ends them early.
            boolean needUpdateAdapter = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepCacheOnError = CacheSettings.isCacheEnabled();
                boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isActivePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem playingItem = isActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = owner.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playingItem);
                            if (owner.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // A record flagged cached loses the flag unless
                                    // keepCacheOnError is set and the file exists. A DOWNLOADED
                                    // record without the flag gains it under the same test, and
                                    // otherwise falls back to NONE.
                                    if (!(keepCacheOnError && owner.isCachedFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setFlag(filename, false);
                                        needUpdateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCacheOnError && owner.isCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(filename, true);
                                    } else {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    needUpdateAdapter = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records start downloading when autoDelete is set. PLAYING
                                // or STREAMING records become STOPPED unless they are the current
                                // track of the active playlist.
                                if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentTrack)) {
                                    owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    needUpdateAdapter = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is skipped
                            // without marking a change.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                }
                                needUpdateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled; play states
                    // are left alone.
                    int listSize = owner.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (owner.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    if (keepCacheOnError && owner.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCacheOnError && owner.isCachedFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(filename, true);
                                    } else {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdateAdapter = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return Boolean.valueOf(needUpdateAdapter);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
