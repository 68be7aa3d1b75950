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
 * Audio player screen which lists the tracks of a playlist and controls playback through AudioService.
 */
public class Audio39257 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /** Unused flag */
    private static boolean sAutoStart = true;

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it
     * whether it is enabled for this activity under the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /** The background color of the music controls */
    private int accentColor;

    /** The title that must be displayed when the view is re-created */
    private String statusText;

    /** The bound AudioService */
    private AudioService audioService;

    /** The broadcast receiver which receives playback status info from AudioService */
    private AudioServiceReceiver audioServiceReceiver;

    /** <code>true</code> when AudioCacheService is bound to its service connection object */
    private boolean cacheServiceBound;

    /** The AudioCacheService object */
    private AudioCacheService audioCacheService;

    /** The broadcast receiver which receives status info from SetRingtoneService */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The broadcast receiver which receives playlist status info from PlaylistManager */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart can run; the three receivers are registered on it in
     * onStart and unregistered in onStop, so status broadcasts arrive only while the activity is
     * started and only from inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /** The task that updates the cache states of the tracks */
    private PlaylistCacheTask cacheTask;

    /** The view associated with the track info dialog */
    private View trackInfoView;

    /** The track info scroll position */
    int trackInfoScrollY;

    /** The track info title string */
    String trackInfoTitle;

    /** The track info album string */
    String trackInfoAlbum;

    /** The track info artist string */
    String trackInfoArtist;

    /** The track info year string */
    String trackInfoYear;

    /** The track info shoutcast string */
    String trackInfoShoutcast;

    /** The track info description string */
    String trackInfoDescription;

    /** The item for which we're getting track info */
    AudioItem pendingItem;

    /** The task to get track info */
    TrackInfoTask trackInfoTask;

    /** The most recent url for which 7.html wasn't found */
    volatile String lastBadUrl;

    /** True if the playlist can be expanded */
    private boolean playlistExpandable;

    /** <code>true</code> if we should autoplay the first track */
    private boolean autoPlayPending;

    /** True if the activity is being torn down in order to be reconstructed */
    private boolean retainingConfig;

    /** The RecyclerView which displays the song list */
    protected RecyclerView recyclerView;

    /** The LinearLayoutManager for the RecyclerView */
    protected LinearLayoutManager layoutManager;

    /** The menu item used to display a spinning refresh icon */
    private MenuItem refreshMenuItem;

    /** <code>true</code> if the spinner must be shown once the refresh action is added to the options menu */
    private boolean startProgressWhenReady;

    /** <code>true</code> if you're supposed to be able to refresh the playlist */
    private boolean needRefreshAction;

    /** True if we're showing track info. False otherwise. */
    boolean showingTrackInfo;

    /** The playlist which is displayed in the recyclerview */
    private Playlist playlist;

    /**
     * Set to null when the cache service connection reports a disconnect.
     */
    private MetadataLoader trackInfoHolder;

    /** The seek bar which visually displays the song's progress */
    private SeekBar seekBar;

    /** The current time of the song */
    private TextView currentTimeView;

    /** The total time the song spans */
    private TextView totalTimeView;

    /** The title of the song */
    private TextView titleView;

    /** The play button */
    private ImageButton playButton;

    /** The pause button */
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is passed to ListNames.getName to build the fallback share text when
     * neither the service nor the selected track yields any text.
     */
    int currentIndex = -1;

    /** The permission request type that is pending */
    private int pendingPermissionType = -1;

    /** The track used while a permission request is pending */
    private int pendingPermissionTrack = -1;

    /** The detected audio player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** A toast for displaying status messages */
    private Toast toast = null;

    /** The primary color */
    private int primaryColor = -536870913;

    /** The secondary color */
    private int secondaryColor = -536870913;

    /** Indicates whether the service binder is currently bound to audio service */
    private boolean serviceBound = false;

    /** Indicates whether binding has been requested */
    private boolean serviceBindRequested = false;

    /** Indicates whether we process setting a ringtone */
    private boolean allowRingtone = false;

    /** Indicates whether we process setting a notification */
    private boolean allowNotification = false;

    /** Indicates whether we process setting an alarm */
    private boolean allowAlarm = false;

    /** Indicates whether we process sharing an item */
    private boolean allowShare = true;

    /** Indicates whether the share option is shown in the options menu */
    private boolean showShareOption = true;

    /** True if the current time is visible while blinking */
    private boolean titleVisible = false;

    /** A handler on which to post blocks of code */
    private final Handler handler = new Handler();

    /** The rotation of the device when the activity was created */
    private int rotation = -1;

    /** The index of the track to start playing */
    private int autoPlayIndex = -1;

    /**
     * Defines rules for interacting with the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes. It stores the service, refreshes
        // the controls, starts the blink if this playlist is paused, reconciles the local and
        // service playlists, then runs a pending autoplay and sets the mode icons. The order
        // matters: autoplay must come after the reconciliation, because playTrack hands this
        // activity's playlist to the service and would otherwise race with the adoption of the
        // service's copy.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; serviceRef.get() can yield null, and each later
            // use of audioService in this callback is guarded for that case.
            Audio39257.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio39257.this.serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service already holds; when the service plays a different playlist,
            // refreshPlayerUi resets them to their no-track defaults.
            refreshPlayerUi();

            if((null != audioService) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTitleBlink();
            }

            // A non-empty service playlist that is the same playlist replaces the local instance;
            // an empty or missing one receives the local playlist; a non-empty different one is
            // left alone, so its playback continues undisturbed.
            if((null != playlist) && (null != audioService))
            {
                final Playlist serviceList = audioService.getPlaylist();
                if((null != serviceList) && (serviceList.size() != 0))
                {
                    if(playlist.isSamePlaylist(serviceList))
                    {
                        // Adopting the service's instance means the activity, the adapter and the
                        // service share one object, so index and playback-state changes made by
                        // the service show up in the list without any copying.
                        playlist = serviceList;
                        // Each hand-over of a playlist in this file resets retryCount to 0 and
                        // turns auto-resume off, here as well as in playTrack and in the pause,
                        // stop and clear-progress context actions.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(null != adapter)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay index from the launching intent wins over the generic
                // pending flag, which starts track 0; both are cleared afterwards so that a later
                // reconnect does not start the same playback again.
                if(autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set the icons
            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its last reference, so code that
        // tests audioService for null still sees the old service until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            Audio39257.this.serviceBound = false;
        }
    };

    /**
     * Defines rules for interacting with the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache file "audio_cache.dat" first and then passes the per-activity
        // file "Audio39257_cache.dat" to mergeAndDelete. Once audioCacheService is set, the
        // context menu cache actions call it directly instead of sending start intents to
        // AudioCacheService.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio39257.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio39257.this.cacheServiceBound = true;
            Audio39257.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39257.this.audioCacheService.mergeAndDelete("Audio39257_cache.dat");
        }

        // Clears the bound flag and trackInfoHolder but keeps audioCacheService, so the context
        // menu actions keep calling the last known service object.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            Audio39257.this.cacheServiceBound = false;
            Audio39257.this.trackInfoHolder = null;
        }
    };

    /**
     * Blinks the current time TextView while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips currentTimeView between visible and invisible; since titleVisible starts
        // false, the first tick hides the time and the second shows it again. stopTitleBlink makes
        // the time visible after stopping the timer, so it never stays hidden mid-blink.
        @Override
        public final void run()
        {
            if(null != currentTimeView)
            {
                if(titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time while the track plays.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second while it plays: a position of -1 means none is known, so
        // the time reads "0:00". The runnable re-posts itself only while isPlaying() is true, so a
        // pause ends the loop and refreshPlayerUi starts a new one when playback resumes.
        @Override
        public final void run()
        {
            if(null != audioService)
            {
                if(null != seekBar)
                {
                    final int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Kick off the runnable again
                    if(audioService.isPlaying())
                    {
                        // Posted on the seek bar view with a 1000 ms delay; onStop sets seekBar to
                        // null, so the next run finds it null and the chain ends without
                        // re-posting.
                        seekBar.postDelayed(Audio39257.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled()
    {
        return Audio39257.helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return this.getString(R.string.Audio39257_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Order matters in onCreate: the control stub is inflated before any control lookup, the saved
     * state is read before the playlist source is chosen (its track-info flags decide the load max
     * age), and launch extras are read only on a fresh start. The playlist either comes later from
     * Audio39257_PlaylistManager as a broadcast or is built here from the resource arrays when it
     * cannot be expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39257_activity_title);

        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(null != stub)
        {
            // The stub is filled with music_controls; NO_ID keeps whatever id the layout's root
            // carries instead of overriding it, and applyColors later looks for a LinearLayout
            // with R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if(null == stub.inflate())
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are looked up lazily, as setPlayButtonsVisible also does;
        // every control click, including shuffle and repeat, is handled by this activity's
        // onClick.
        if(null == playButton)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(null != playButton)
        {
            playButton.setOnClickListener(this);
        }
        if(null == pauseButton)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(null != prevButton)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(null != nextButton)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(null != shuffleButton)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(null != repeatButton)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since later code calls recyclerView.getAdapter()
        // without a null check. A fixed size tells RecyclerView that adapter changes do not alter
        // its own dimensions.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if track info is shown or being fetched
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored, under the same keys; restoringTrackInfo
        // becomes true when the track info dialog was open or a lookup was still running.
        if(null != savedInstanceState)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info lookup was in flight when the state was
            // saved, which also counts as restoring track info.
            if(null != pendingItem)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Re-displays the last title, which may also be an error message or an empty title set
            // by AudioServiceReceiver.
            if(null != this.statusText)
            {
                this.setTrackTitle(this.statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity, for example after
        // rotation, does not autoplay the same track again. A missing extra gives -1, which means
        // no autoplay.
        if((null != intent) && (null == savedInstanceState))
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is sent and playlist
        // stays null until its broadcast arrives; otherwise the source is chosen by whether the
        // resource arrays describe an expandable playlist.
        if(!Audio39257_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39257_track_types, R.array.Audio39257_track_files);
            if(playlistExpandable)
            {
                this.needRefreshAction = true;
                // Requests the saved playlist with a max age of 86400000 ms (24 hours); when track
                // info is shown or being fetched, a max age of 0 is passed instead.
                this.loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four parallel
                // resource arrays, with the stored shuffle and repeat modes, and shown right away.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39257/playlist_341749_214224_39257";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio39257_track_files,
                        R.array.Audio39257_track_titles,
                        R.array.Audio39257_track_descriptions,
                        R.array.Audio39257_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable and refresh flags are recomputed; after recreation
            // the restored values stand. If the manager is expanding, the spinner is shown, or
            // remembered until the options menu exists.
            if(null == savedInstanceState)
            {
                this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39257_track_types, R.array.Audio39257_track_files);
            }
            if(Audio39257_PlaylistManager.isExpanding(this))
            {
                this.showRefreshSpinner();
            }
        }

        // Volume keys change audio stream volume while playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(null != display)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the primary color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Applies the color theme to the music controls.
     *
     * @param color The primary color, or -1 to use the toolbar theme color
     */
    private void applyColorTheme(final int color)
    {
        // -1 is the sentinel for the toolbar theme's primary color; an opaque white is also -1 as
        // an int, so white cannot be passed explicitly. Without a toolbar theme, primaryColor
        // keeps its current value.
        if(-1 == color)
        {
            final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(0 != toolbarThemeId)
            {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            this.primaryColor = color;
        }
        // The secondary color starts as the primary one and is replaced by the theme's secondary
        // color, derived from the primary, when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;

        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(0 != toolbarThemeId)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        // Play, pause, previous, next, the title and both times use the primary color; the shuffle
        // and repeat indicators start in the secondary color, and updateShuffleIcon and
        // updateRepeatIcon later switch them to primary for an active mode.
        final ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(null != playButton)
        {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(null != pauseButton)
        {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(null != trackTitle)
        {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(null != timeCurrent)
        {
            timeCurrent.setTextColor(this.primaryColor);
        }
        final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if(null != prevButton)
        {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if(null != nextButton)
        {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(null != shuffleButton)
        {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(null != repeatButton)
        {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(null != totalTime)
        {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor)
    {
        // A background of -1 leaves the control background unchanged; the foreground goes on to
        // applyColorTheme, where -1 again means the toolbar theme color.
        if(-1 != backgroundColor)
        {
            this.accentColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(null != musicControls)
            {
                musicControls.setBackgroundColor(this.accentColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    /** Provides the event prefix for analytics events. */
    private static String getEventPrefix()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds to AudioService once, registers each of the three local
     * receivers that is not yet registered, and refreshes the controls from whatever state the
     * service holds. Each of these steps is undone in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending;
        // onStop resets both flags after unbinding so the next start binds again.
        if(!this.serviceBound && !this.serviceBindRequested)
        {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // player type of 0 travel with the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(null == this.audioServiceReceiver)
        {
            // State, now-playing text, position, track and error broadcasts from the service;
            // AudioServiceReceiver ignores all of them unless the service holds this activity's
            // playlist.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(null != this.audioServiceReceiver)
            {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(null == this.setRingtoneReceiver)
        {
            // Results of SetRingtoneService, which setRingtoneFromItem starts.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(null != this.setRingtoneReceiver)
            {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(null == this.playlistManagerReceiver)
        {
            // The Audio39257-prefixed actions tie these broadcasts to this activity's own playlist
            // manager.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(null != this.playlistManagerReceiver)
            {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Catches up on any state change that happened while the receivers were unregistered.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is reconsidered on restart: when the manager reports
        // EXPANDED the playlist is expanded again and the method returns; when it reports SAVED
        // the saved file is reloaded with a 24-hour max age. Any other status leaves the current
        // playlist in place.
        if(this.playlistExpandable)
        {
            AdManager.refresh();

            // Reload the playlist if necessary
            final PlaylistStatus status = Audio39257_PlaylistManager.getStatus(this);
            if(PlaylistStatus.EXPANDED == status)
            {
                this.expandPlaylist();
                return;
            }
            if(PlaylistStatus.SAVED == status)
            {
                this.loadPlaylist(86400000L);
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

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list scroll position and the playlist's state and current track, so
        // refreshPlaylistView can scroll back after the activity returns.
        savePlaybackState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it to true.
        this.retainingConfig = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves only an expandable playlist, and only while the manager is neither saving nor
        // expanding, so no second save is queued on top of a running one.
        if(this.playlistExpandable && !Audio39257_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stop the task that updates the cache states
        if(null != this.cacheTask)
        {
            // cancel(true) may interrupt the background pass; the field is cleared afterwards.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds only when the connection was made; both flags are then reset so onStart binds
        // again.
        if(this.serviceBound)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Receivers are removed here and re-registered in onStart, so broadcasts sent while
        // stopped are not delivered; the refreshPlayerUi call in onStart covers that gap.
        if(null != this.audioServiceReceiver)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(null != this.setRingtoneReceiver)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(null != this.playlistManagerReceiver)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping titleView makes refreshPlayerUi set the title from the service again, and
        // dropping seekBar ends the progressUpdater chain at its next run.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears the request to show it later.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // Runs before super.onDestroy: the track-info task is cancelled, and the pending item, the
        // service reference and the blink timer are released.
        if(null != this.trackInfoTask)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if(null != this.blinkTimer)
        {
            this.blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // If we got asked for track info and haven't yet got the status back
        if(null != this.pendingItem)
        {
            // Saved only while a lookup is unfinished; onCreate treats its presence as a running
            // lookup and then passes a max age of 0 to loadPlaylist.
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        state.putString("LastBad7Html", this.lastBadUrl);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is stored and onCreate falls back to 0.
        if(this.showingTrackInfo && (null != this.trackInfoView))
        {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(null != scrollView)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // All track-info strings are saved even when the dialog is closed, so a restored dialog 2
        // can be refilled by onPrepareDialog.
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        // The spinner request and refresh-action flags survive recreation because the options menu
        // is rebuilt afterwards and onCreateOptionsMenu consults them.
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist and shows the refresh spinner.
     */
    private void expandPlaylist()
    {
        // Sends the EXPAND action to Audio39257_PlaylistManager with the four resource array ids,
        // the playlist file name and a request to save after expanding. The result arrives as
        // PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the spinner shown at
        // the end of this method.
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39257_PlaylistManager.class);
        // A playlist with the path, the stored modes and the owner class, and no tracks added
        // here, becomes the manager's current playlist before the service is started.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39257/playlist_341749_214224_39257";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio39257_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39257_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39257_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39257_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39257_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39257_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.showRefreshSpinner();
    }

    /**
     * Updates the list view with the current playlist and starts a pending autoplay.
     */
    private void refreshPlaylistView()
    {
        // Without a RecyclerView nothing is shown and no autoplay runs.
        if(null == this.recyclerView)
        {
            return;
        }
        if(null == this.recyclerView.getAdapter())
        {
            // The adapter is created once, with the activity as context, context-menu listener and
            // click listener; later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39257));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll position if necessary
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // Scrolls back to the first fully visible item stored by savePlaybackState under
        // "listIndex", or to 0 when none was stored.
        if(null != prefs)
        {
            final int firstItem = prefs.getInt("listIndex", 0);
            if(null != layoutManager)
            {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        // Autoplay runs only once a service is known. The track starts only if the service is
        // stopped, or paused on a different playlist, so ongoing playback and a paused session of
        // this playlist are not interrupted. Example: the service is paused on this same playlist
        // and autoPlayIndex is 3, so nothing plays, yet the index is still cleared.
        if((null != this.playlist) && (null != audioService))
        {
            if(this.autoPlayIndex >= 0)
            {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
                {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            }
            else
            {
                if(!this.autoPlayPending)
                {
                    return;
                }
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /** Plays the clicked track. */
    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        getEventPrefix();
        this.getString(R.string.Audio39257_activity_title);
        // Logs category "Audio", action "Play" and label "Audio39257".
        Analytics.trackEvent("Audio", "Play", "Audio39257");
    }

    /**
     * Plays the requested track
     *
     * @param position The position of the track to play
     */
    private void playTrack(final int position)
    {
        // The playlist's current index moves first, even when the track or the service turns out
        // to be missing below, so a failed start still leaves the index changed.
        if(null != playlist)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter, which holds the playlist given in refreshPlaylistView
        // or onServiceConnected; a missing item or service sends nothing to the service.
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        // Verify that the track exists
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if((item != null) && (this.audioService != null))
        {
            // Change tracks, and be sure to start the track at the beginning
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            // Playback is requested through startService with the service's own play action and
            // the track index, so the started service keeps running when the activity unbinds in
            // onStop.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
            this.startService(intent);

            // Clearing titleView lets refreshPlayerUi overwrite the title with the new track's
            // now-playing text.
            this.titleView = null;

            // The connection refreshes the player UI once the service is bound
            if(!this.serviceBound)
            {
                // When unbound, the same intent is used to bind; the connection callback then
                // refreshes the controls, so this path returns early.
                this.serviceBindRequested = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * The preferences for storing playback modes
     *
     * @return The preferences instance
     */
    private SharedPreferences getPrefs()
    {
        // Mode preferences live in the named file
        // "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", separate from the
        // activity-private preferences that hold the scroll position and playback state.
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode via the audio service, the playlist, the icon, and the preferences file.
     *
     * @param mode The repeat mode to set
     * @param label The message of the toast to show. Pass null to avoid showing a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String label)
    {
        // Applies the mode to the service, then the local playlist, then the icon, and stores its
        // enum name under "REPEAT_MODE" with a synchronous commit, so getRepeatMode reads it back
        // at once. Menu selections pass a null label and show no toast.
        if(null != this.audioService)
        {
            this.audioService.setRepeatMode(mode);
        }
        if(null != this.playlist)
        {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);

        final SharedPreferences prefs = this.getPrefs();
        if(null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((null != label) && (label.length() > 0))
        {
            showToast(label);
        }
    }

    /**
     * Sets the shuffle mode via the audio service and the playlist and saves it in the preferences.
     *
     * @param mode The shuffle mode to set
     * @param label The message of the toast to show. Pass null to avoid showing a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String label)
    {
        // The local playlist is shuffled in place; the service's playlist gets its own shuffle
        // only when there is no local playlist or hasSameOrder reports a different order.
        // Switching to SEQUENTIAL only changes the mode fields and reorders nothing here.
        if(null != this.playlist)
        {
            this.playlist.shuffleMode = mode;
            if(Playlist.ShuffleMode.SHUFFLE == mode)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(null != this.audioService)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if(null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;
            if((Playlist.ShuffleMode.SHUFFLE == mode) && ((null == this.playlist) || !servicePlaylist.hasSameOrder(this.playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        final SharedPreferences prefs = this.getPrefs();
        if(null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(null != editor)
            {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if((null != label) && (label.length() > 0))
        {
            showToast(label);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the enum name stored by setRepeatMode, defaulting to OFF when the key is missing;
        // valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant.
        // The playlist and service fallbacks run only when no preferences object is returned.
        // Example: a stored "ALL_TRACKS" yields ALL_TRACKS and the fallbacks are skipped.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if(null != prefs)
        {
            final String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        // Fall back on the playlist, then on the audio service
        if(null == repeatMode)
        {
            repeatMode = Playlist.RepeatMode.OFF;
            if(null != this.playlist)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if(null != this.audioService)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same scheme as getRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as default; an
        // unknown stored name makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if(null != prefs)
        {
            final String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }

        // Fall back on the playlist, then on the audio service
        if(null == shuffleMode)
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if(null != playlist)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(null != this.audioService)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and the playlist state.
     */
    private void savePlaybackState()
    {
        // Without a layout manager nothing is saved, not even the playlist state.
        if(null == layoutManager)
        {
            return;
        }

        // Example: items 6 to 12 are on screen and 6 is partly cut off, so 7 is stored; an empty
        // list returns NO_POSITION and 0 is stored.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(RecyclerView.NO_POSITION == firstItem)
        {
            firstItem = 0;
        }
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(null != editor)
            {
                editor.putInt("listIndex", firstItem);
                if(null != this.playlist)
                {
                    // The playlist's playback state is stored by enum name, together with its
                    // current index, in the activity-private preferences.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the menu from audio_list_options_menu, keeping share as an action when room allows
     * and keeping refresh only when the playlist can be refreshed. refreshMenuItem is held so
     * showRefreshSpinner and hideRefreshSpinner can expand and collapse its action view; a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(this.showShareOption)
        {
            final MenuItem share = menu.findItem(R.id.share);
            if(null != share)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(null != share)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
            {
                this.showRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's createOptionsMenu receives the same inflater and menu, and its result
        // is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /** Checks the submenu items of the current shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Runs before each display, so the checked submenu items follow the stored modes even
        // after they were changed with the indicator buttons. Any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if(null != shuffle)
        {
            final SubMenu subMenu = shuffle.getSubMenu();
            if(null != subMenu)
            {
                final int id = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem submenuItem = subMenu.findItem(id);
                if(null != submenuItem)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if(null != repeat)
        {
            final SubMenu subMenu = repeat.getSubMenu();
            if(null != subMenu)
            {
                final Playlist.RepeatMode mode = this.getRepeatMode();
                // OFF and any mode not listed below check repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                final MenuItem submenuItem = subMenu.findItem(id);
                if(null != submenuItem)
                {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Handles the options menu actions */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not consumed here fall through to the superclass; the shuffle items set the mode
        // but report false, so the superclass also sees them.
        boolean consumed;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it once PLAYLIST_EXPANDED arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventPrefix();
                this.getString(R.string.Audio39257_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39257");
                Analytics.trackEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat items are not handled here and go to the
                // superclass.
                if(null != this.playlist)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(null != this.playlist)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(null != this.playlist)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.share:
            {
                // The share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder and appending the URI of a remote item;
                // otherwise from the playlist's current item through buildShareText; and last from
                // ListNames with currentIndex. Example: now-playing "T" on a remote item with URI
                // u gives the listening_to text for "T", a space and u.
                String currentTrackTitleString = "";
                if(this.audioService != null && this.audioService.hasTrack())
                {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        currentTrackTitleString = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(currentTrackTitleString.length() > 0)
                        {
                            currentTrackTitleString += " ";
                        }
                        currentTrackTitleString += currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    currentTrackTitleString = this.buildShareText(this.playlist.getCurrentItem());
                }
                if(currentTrackTitleString.length() == 0)
                {
                    currentTrackTitleString = getString(R.string.listening_to, ListNames.getName(this, this.currentIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitleString);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            case R.id.stop:
            {
                // The stop action is sent only when a service is known, but the item counts as
                // consumed either way.
                if(this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            }
            default:
            {
                consumed = false;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if the audio service plays the playlist shown by this activity.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Compares playlist identity with isSamePlaylist, not the playback state: a paused or
        // stopped service holding this playlist still counts.
        return (null != this.audioService) && (null != this.playlist) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /** Creates the context menu of a track. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index)
    {
        // Each entry encodes its action as the group id and the track index as the item id, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share. An invalid index produces no entries.
        if((this.playlist != null) && this.playlist.isValidIndex(index))
        {
            final AudioItem item = this.playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if(this.allowRingtone && this.hasPhoneService())
            {
                // The ringtone entry needs both allowRingtone and a phone radio, as reported by
                // hasPhoneService.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification sound
            if(this.allowNotification)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm sound
            if(this.allowAlarm)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if(this.allowShare)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the context menu items. The item id is the index of the track and the group id is the action.
     *
     * @param menuItem The selected menu item
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // An item id of -1 carries no track index, so the item goes to the superclass.
        final int index = menuItem.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        // Track info takes two steps: pendingItem is stored and dialog 3 is shown, and
        // onPrepareDialog for dialog 3 then starts the lookup for pendingItem.
        if(groupId == 6)
        {
            // Track info
            if(this.playlist != null)
            {
                final AudioItem item = this.playlist.getItem(index);
                if(item != null)
                {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch(groupId)
        {
            case 1: // ringtone
            {
                // The three sound actions share one path: without permission to write system
                // settings the settings dialog comes first and onActivityResult resumes with
                // requestStoragePermission; with it, the storage permission is requested at once.
                // The group id, 1, 2 or 3, becomes the pending permission type.
                if(this.allowRingtone)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(1, index);
                    }
                    else
                    {
                        this.requestSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: // notification sound
            {
                if(this.allowNotification)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(2, index);
                    }
                    else
                    {
                        this.requestSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: // alarm sound
            {
                if(this.allowAlarm)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(3, index);
                    }
                    else
                    {
                        this.requestSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: // share
            {
                // The text comes from buildShareText for the selected track; a missing track or
                // playlist shows an error toast and nothing is shared.
                if(this.allowShare)
                {
                    Intent shareIntent = null;
                    if(this.playlist != null)
                    {
                        final AudioItem item = this.playlist.getItem(index);
                        if(item != null)
                        {
                            String trackTitleString = buildShareText(item);
                            if(trackTitleString.length() == 0)
                            {
                                trackTitleString = getString(R.string.listening_to, ListNames.getName(this, this.currentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitleString);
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
                    if(null != shareIntent)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11: // download and play
            {
                if(this.playlist != null)
                {
                    final AudioItem item = this.playlist.getItem(index);
                    if((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Download then play: the play intent is wrapped in a PendingIntent handed
                        // to the cache service with the download, carrying the playlist id, the
                        // manager action prefix, the title and a second PendingIntent that loads
                        // the saved playlist file. Each PendingIntent takes its own request code
                        // from IdGenerator.next(), because PendingIntents whose intents differ
                        // only in extras would otherwise be matched as the same one.
                        final int requestCode = IdGenerator.next();
                        final Playlist list = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if(list != null)
                        {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39257_PlaylistManager.getActionPrefix());
                        if((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio39257_PlaylistManager.createLoadIntent(this, "Audio39257_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // PendingIntent.getService can return null; that case shows an error toast
                        // and starts no download.
                        if(service != null)
                        {
                            // A known cache service is called directly; otherwise the DOWNLOAD
                            // action with AUTOPLAY true and the PendingIntent is sent to
                            // AudioCacheService as a start intent.
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(item.uri, false, true, service);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent);
                            }
                            getEventPrefix();
                            this.getString(R.string.Audio39257_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39257");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: // add to cache
            {
                if(this.playlist != null)
                {
                    final AudioItem item = this.playlist.getItem(index);
                    // Do not download a live item
                    if((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Same direct-or-intent choice as the download-and-play case, but with
                        // AUTOPLAY false, so the file is only cached.
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.download(item.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs a known cache service; without one no request is sent.
                if((this.playlist != null) && (this.audioCacheService != null))
                {
                    final AudioItem item = this.playlist.getItem(index);
                    if(item != null)
                    {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14: // play
            case 15:
            {
                // Groups 14 and 15 both start the track through playTrack.
                this.playTrack(index);
                getEventPrefix();
                this.getString(R.string.Audio39257_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39257");
                break;
            }

            case 16: // pause
            {
                // Pause acts only when the service holds this playlist and the selected track is
                // its current one, so it cannot affect a different track; stop below uses the same
                // guard.
                if((null != this.audioService) && (null != this.playlist)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }

            case 17: // stop
            {
                if((null != this.audioService) && (null != this.playlist)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }

            case 18: // clear progress
            {
                // For the service's current track the service seeks to 0 and the cached progress
                // is reset; for any other track only the cached progress is reset, which needs a
                // known cache service. The list is redrawn only when something was reset.
                boolean updateListView = false;
                if((null != this.audioService) && (null != this.playlist))
                {
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        updateListView = true;
                    }
                    else if(this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        updateListView = true;
                    }
                    if(updateListView)
                    {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // delete
            {
                if(this.playlist != null)
                {
                    final AudioItem item = this.playlist.getItem(index);
                    if(item != null)
                    {
                        // Same direct-or-intent choice as the downloads, with the DELETE action.
                        if(this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Each handled group reports the item as consumed, even when a guard above skipped the
        // action.
        return true;
    }

    /**
     * Requests the storage permission, then sets the track as ringtone, notification or alarm sound.
     *
     * @param type 1 ringtone, 2 notification, 3 alarm
     * @param track The index of the track
     */
    private void requestStoragePermission(final int type, final int track)
    {
        // The pending type and track are stored first because the rationale dialog and the
        // permission result arrive later through callbacks that only see these fields.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, the explanation dialog comes first and its OK
            // button makes the request; the other button or cancelling clears the pending fields.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the pending type, 1, 2 or 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio39257.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                return;
                            }
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // Without a rationale the request goes out at once with the type as request code.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Already granted, so the sound is set now. Type 3 (alarm) maps to 4, the value
        // setRingtoneFromItem and getTypeLabel expect for alarms; 1 and 2 pass through unchanged.
        switch(type)
        {
            case 1:
            {
                this.setRingtoneFromItem(track, 1);
                break;
            }
            case 2:
            {
                this.setRingtoneFromItem(track, 2);
                break;
            }
            case 3:
            {
                this.setRingtoneFromItem(track, 4);
                break;
            }
            default:
            {
                break;
            }
        }
        // The pending fields are cleared on the granted path too, so a stale track is not reused
        // by a later result.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /** Shows the dialog that explains a permission request. */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Called when a permission is granted or denied. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array, which Android delivers when a request is interrupted, is
        // treated as a denial. Codes 1 to 3 use the same type mapping as requestStoragePermission,
        // and the pending fields are cleared afterwards whatever the result.
        switch(requestCode)
        {
            case 1:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtoneFromItem(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtoneFromItem(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtoneFromItem(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow writing the system settings.
     *
     * @param type 1 ringtone, 2 notification, 3 alarm
     * @param track The index of the track
     */
    private void requestSettingsPermission(final int type, final int track)
    {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;

        // OK opens the system screen for writing settings for this package with request code 50;
        // onActivityResult checks canWriteSettings again and then continues with the storage
        // permission.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        Audio39257.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * @return True if the app may write the system settings
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 (M); older releases grant writing settings
        // without a runtime check, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Always granted below API 23
        return true;
    }

    /**
     * Stores the track info and shows the track info dialog.
     *
     * @param item The track
     * @param result The shoutcast info of the track
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // The task and pendingItem are cleared in the calling thread right away, so
        // onSaveInstanceState no longer reports a running lookup; the dialog changes are posted to
        // the handler, which belongs to the thread that created the activity.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(null != this.handler)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    // If there is shoutcast info, show some more details
                    if((result != null) && (result != ShoutcastInfo.empty()))
                    {
                        // This branch needs a non-null result other than the object returned by
                        // ShoutcastInfo.empty(); the test compares references, and the platform
                        // line separator joins the lines below.
                        final String separator = System.getProperty("line.separator");

                        // Example: track title "T" and song title "S" give "T", an empty line,
                        // then "S"; an empty song title leaves only "T".
                        if(result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online. The details list status, current and
                        // unique listeners, peak listeners, max listeners and bitrate, one per
                        // line.
                        final int isOnlineResId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = new StringBuilder().append(getString(isOnlineResId)).append(separator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year here, so those fields are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the dialog only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the url differs from the last one that
                    // failed.
                    if(isNewUrl(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewUrl(final String url)
    {
        // A null url never counts as new, so it is never looked up.
        return ((null != url) && (!url.equals(this.lastBadUrl)));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info and dialog 3 the indeterminate progress of a lookup; other
        // ids go to the superclass. As managed dialogs they are created once, and their content is
        // set in onPrepareDialog each time they are shown.
        Dialog dialog;
        switch(id)
        {
            case 2: // track info
            {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // Closing by OK or by cancelling clears showingTrackInfo, the flag
                        // onSaveInstanceState stores.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: // getting track info
            {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancel the background task
                        if(null != Audio39257.this.trackInfoTask)
                        {
                            Audio39257.this.trackInfoTask.cancel(true);
                            Audio39257.this.trackInfoTask = null;
                            Audio39257.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills in the track info dialog, or starts the task which fetches the track info.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // For dialog 2 each section (artist, album, year, details, description) is shown with its
        // heading and divider only when its text is non-empty, and hidden as a group otherwise.
        // For dialog 3 the lookup for pendingItem starts here.
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if((this.showingTrackInfo) && (null != this.trackInfoView))
            {
                final TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(null != titleTextView)
                {
                    // A null or empty title shows track_has_no_title instead.
                    if((null != this.trackInfoTitle) && (this.trackInfoTitle.length() > 0))
                    {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if(null != artistHeading)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != artistLine)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(null != artistTextView)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != artistHeading)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(null != artistLine)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(null != artistTextView)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if(null != albumHeading)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != albumLine)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(null != albumTextView)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != albumHeading)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(null != albumLine)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(null != albumTextView)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if(null != yearHeading)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != yearLine)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(null != yearTextView)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != yearHeading)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(null != yearLine)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(null != yearTextView)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if(null != shoutcastHeading)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != shoutcastLine)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(null != shoutcastTextView)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(null != shoutcastHeading)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(null != shoutcastLine)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(null != shoutcastTextView)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if(null != descriptionHeading)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(null != descriptionLine)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(null != descriptionTextView)
                    {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(null != scrollView)
                        {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling before layout would have no content height to scroll
                            // through.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio39257.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(null != descriptionHeading)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(null != descriptionLine)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(null != descriptionTextView)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3)
        {
            final AudioItem item = this.pendingItem;
            if(null != item)
            {
                // Live streams are looked up over the network only when the url is not the one
                // that failed last; otherwise the dialog opens at once with empty details.
                if(item.type.isLiveStream())
                {
                    // Only look up the stream info if the previous attempt for this url hasn't failed
                    if(isNewUrl(item.uri))
                    {
                        this.pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final ShoutcastInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                            public void onLoadCancelled()
                            {
                                showTrackInfo(item, null);
                            }
                        };
                        // StreamInfoTask reports through TrackInfoDownloadListener, which forwards
                        // results to showTrackInfo and records failing urls in lastBadUrl.
                        final StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        // Kept in trackInfoTask so that cancelling dialog 3 or destroying the
                        // activity can cancel it.
                        this.trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                // For files and assets the result arrives in onMetadataLoaded; the fields are
                // cleared at once and the dialog work is posted to the handler, as in
                // showTrackInfo.
                final MetadataListener listener = new MetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata result)
                    {
                        Audio39257.this.trackInfoTask = null;
                        Audio39257.this.pendingItem = null;
                        if(null != Audio39257.this.handler)
                        {
                            Audio39257.this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);

                                    trackInfoTitle = item.title;
                                    // A null result blanks artist, album and year, so that an
                                    // earlier track's values do not linger.
                                    if(null != result)
                                    {
                                        trackInfoArtist = result.artist;
                                        trackInfoAlbum = result.album;
                                        trackInfoYear = result.year;
                                    }
                                    else
                                    {
                                        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public void onLoadCancelled()
                    {
                        // A cancelled lookup only removes the progress dialog; no track info is
                        // shown.
                        Audio39257.this.trackInfoTask = null;
                        Audio39257.this.pendingItem = null;
                        if(null != Audio39257.this.handler)
                        {
                            Audio39257.this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };

                // Assets are opened with AssetManager.openFd, prefixed by the playlist folder when
                // it is set and not empty. Example: folder "audio" and uri "a.mp3" give
                // "audio/a.mp3"; without a folder the uri is used as is. openFd throws IOException
                // for a missing or compressed asset.
                if(item.isAsset())
                {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try
                    {
                        final String uri = item.uri;
                        final String folder = (null != this.playlist) ? this.playlist.folder : null;
                        final String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException e)
                    {
                        // The asset cannot be opened, so no lookup runs and the title and
                        // description are shown alone.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if(null != this.handler)
                        {
                            this.handler.post(new ShowErrorTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Other items are read by FileInfoTask from their uri.
                final FileInfoTask task = new FileInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }

            // There is nothing to look up, so the progress dialog is removed with a toast and
            // the case is logged.
            if(null != this.handler)
            {
                // Posted, so the dialog removal and the toast run on the handler's thread after
                // this preparation has returned.
                this.handler.post(new UnableToGetInfoRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Continues a pending ringtone request once the user has allowed writing the settings.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 comes from the write-settings screen; if writing is now allowed and a
        // request is still pending, it continues with the storage permission, otherwise the
        // pending request is dropped.
        if(requestCode == 50)
        {
            if(this.canWriteSettings())
            {
                if((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1))
                {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return <code>true</code> if the device has a phone radio or the telephony service is unknown
     */
    private boolean hasPhoneService()
    {
        // A missing telephony service counts as having a phone, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Starts the service which sets the track as ringtone, notification or alarm sound.
     *
     * @param track The index of the track
     * @param type 1 ringtone, 2 notification, 4 alarm
     */
    private void setRingtoneFromItem(final int track, final int type)
    {
        // Checks run in order: mounted external storage, a playlist, a valid track, not a live
        // stream, and for ringtones (type 1) a phone radio; each failure shows its own toast.
        // Example: setting an alarm (type 4) on a live stream shows unable_to_set_live_stream with
        // the alarm label.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(null != this.playlist)
            {
                AudioItem item;
                if(this.playlist.isValidIndex(track))
                {
                    item = this.playlist.getItem(track);
                }
                else
                {
                    item = null;
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!this.hasPhoneService() && (type == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
                    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a label for the specified sound type.
     *
     * @param type 1 ringtone, 2 notification, 4 alarm
     * @return The label of the type
     */
    private String getTypeLabel(final int type)
    {
        // Accepts 1, 2 and 4; any other value, including the menu code 3 for alarms, throws
        // IllegalArgumentException, so callers map 3 to 4 first.
        if(type != 4)
        {
            switch(type)
            {
                case 1:
                {
                    return this.getString(R.string.ringtone);
                }
                case 2:
                {
                    return this.getString(R.string.notification_sound);
                }
                default:
                {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Builds the text that is shared for a track.
     *
     * @param item The track
     * @return The share text
     */
    private String buildShareText(final AudioItem item)
    {
        // The title gets a parenthesised, comma-separated list of the non-empty album, artist and
        // year, then the uri when the item is remote. Example: title "T", album "A", no artist and
        // year "Y" give "T (A, Y)". Without a title the uri alone is used, and the result is
        // wrapped in the listening_to string on every path.
        String shareText = "";
        if(null != item)
        {
            String title = item.title;
            if((null != title) && (title.length() > 0))
            {
                final String album = item.album;
                final String artist = item.artist;
                final String track = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasTrack = ((track != null) && (track.length() > 0));
                if(hasAlbum || hasArtist || hasTrack)
                {
                    title += " (";
                    if(hasAlbum)
                    {
                        title += album;
                        if(hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if(hasTrack)
                        {
                            title += ", " + track;
                        }
                    }
                    else if(hasArtist)
                    {
                        title += artist;
                        if(hasTrack)
                        {
                            title += ", " + track;
                        }
                    }
                    else if(hasTrack)
                    {
                        title += track;
                    }
                    title += ")";
                }

                // Add the url
                if(item.isRemote())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            }
            else
            {
                final String path = item.uri;
                if((null != path) && (path.length() > 0))
                {
                    shareText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * Handles the clicks on the music controls.
     *
     * @param view The view
     */
    @Override
    public void onClick(final View view)
    {
        if(view != null)
        {
            // Each control is routed through this one listener by its view id.
            final int resId = view.getId();
            if(resId == R.id.play)
            {
                // Play hands the local playlist to the service and starts its current index, or 0
                // without a playlist, with player type 0.
                if(this.audioService != null)
                {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.retryCount = 0;

                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventPrefix();
                    this.getString(R.string.Audio39257_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39257");
                }
            }
            else if(resId == R.id.pause)
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(resId == R.id.stop)
            {
                if(this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(resId == R.id.prev)
            {
                // Previous goes through the service only when it holds this playlist; otherwise it
                // just moves the local current index and redraws the list without starting
                // playback. Next below works the same way.
                if(isCurrentPlaylistPlaying())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(resId == R.id.next)
            {
                if(isCurrentPlaylistPlaying())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(resId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(resId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a
                // toast for each.
                final Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /** Shows the refresh spinner, or remembers to show it once the refresh action is available. */
    private void showRefreshSpinner()
    {
        // Expanding the refresh item's action view shows the spinner. Before onCreateOptionsMenu
        // has run there is no item, so the request is kept in startProgressWhenReady, which is
        // also saved across recreation.
        if(null != this.refreshMenuItem)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {
        // Collapses the spinner if the menu exists; the flag is cleared either way so
        // onCreateOptionsMenu does not show it again.
        if(null != this.refreshMenuItem)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /** Updates the seek bar, times, title and buttons from the state of the audio service. */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up on every call because onStop clears the field; without a seek
        // bar in the layout nothing is updated at all.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(null != this.seekBar)
        {
            // The controls show live state only while the service holds this playlist; otherwise
            // the code after this branch resets them.
            if((this.audioService != null) && this.isCurrentPlaylistPlaying())
            {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when titleView was cleared, when no title is set
                    // yet, or when it shows no_track, so text set by the receiver, such as an
                    // error message, stays.
                    if((null == this.titleView) || (null == this.statusText) || (this.statusText.equals(this.getString(R.string.no_track))))
                    {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from getPosition or getDuration means unknown and is shown as "0:00".
                    final int position = this.audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = this.audioService.getDuration();
                    if(duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Start the position update
                    if(this.audioService.isPlaying())
                    {
                        // Starts the progress loop, which progressUpdater keeps re-posting while
                        // the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call; only moves made by the user seek, and only
                // while this playlist is in the service, but the time text follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // If the user moves the slider, go to that position
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, final boolean fromUser)
                    {
                        if(fromUser && (audioService != null))
                        {
                            if(isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // The pause button is shown only while the service plays.
                setPlayButtonsVisible(this.audioService.isPlaying());
                return;
            }

            // Reset everything to defaults
            this.seekBar.setEnabled(false);
            // Defaults: a disabled seek bar at 0, the play button, both times at "0:00", the
            // no_track title and no blinking; the list is redrawn so its rows match.
            this.seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(null != adapter)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge The max age in milliseconds of the saved playlist
     */
    private void loadPlaylist(final long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver expand the playlist instead.
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.action.LOAD", null, this, Audio39257_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39257_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Saves the playlist so it can be restored.
     */
    private void savePlaylist()
    {
        // The playlist to save is handed over through
        // Audio39257_PlaylistManager.setCurrentPlaylist before the SAVE action with the file name
        // is started.
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.action.SAVE", null, this, Audio39257_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39257_playlist.json");
        Audio39257_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows either the Play or the Pause button.
     *
     * @param visible <code>true</code> to show the Pause button if this playlist is playing
     */
    private void setPlayButtonsVisible(final boolean visible)
    {
        // Exactly one of the two buttons is visible. Example: visible is true while the service
        // plays a different playlist, so play still shows, because pause also needs this playlist
        // in the service.
        final boolean pause = (visible && this.isCurrentPlaylistPlaying());

        if(null == this.playButton)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(null != this.playButton)
        {
            if(pause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(null == this.pauseButton)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(null != this.pauseButton)
        {
            if(pause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the icon and color of the shuffle button.
     *
     * @param mode The shuffle mode
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(null != shuffleButton)
        {
            // SHUFFLE keeps the current drawable and uses the primary color; SEQUENTIAL and any
            // other mode reset the drawable and use the secondary color.
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default:
                {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the icon and color of the repeat button.
     *
     * @param mode The repeat mode
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(null != repeatButton)
        {
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
            // drawable and differ by color, secondary for OFF and primary for ALL_TRACKS.
            switch(mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default:
                {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Displays the specified message in a toast.
     *
     * @param message The message to display
     */
    private void showToast(final String message)
    {
        // One Toast is reused, so a new message replaces the text of the toast on screen instead
        // of queueing another; a null or empty message shows nothing.
        if((null != message) && (message.length() > 0))
        {
            if(null == this.toast)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(null != this.toast)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the total time of the track
     *
     * @param message The text of the TextView
     */
    private void setTotalTime(String message)
    {
        // The view is looked up once and cached; when the layout lacks it the call does nothing.
        // setCurrentTime uses the same pattern.
        if(null == this.totalTimeView)
        {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(null != this.totalTimeView)
        {
            this.totalTimeView.setText(message);
        }
    }

    /**
     * Sets the current playback position
     *
     * @param message The text of the TextView
     */
    private void setCurrentTime(String message)
    {
        if(null == this.currentTimeView)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(null != this.currentTimeView)
        {
            this.currentTimeView.setText(message);
        }
    }

    /**
     * Displays the track title and keeps it for restoring the state.
     *
     * @param message The track title
     */
    private void setTrackTitle(String message)
    {
        // statusText is stored even when no title view exists; it is saved across recreation and
        // compared with no_track in refreshPlayerUi and AudioServiceReceiver.
        this.statusText = message;
        if(null == this.titleView)
        {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(null != this.titleView)
        {
            this.titleView.setText(message);
        }
    }

    /** Stops the blink timer and sets the current time visible */
    private void stopTitleBlink()
    {
        // Stops only when the current time view is known, and makes the time visible again so it
        // does not stay hidden mid-blink.
        if((this.blinkTimer != null) && (this.currentTimeView != null))
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts blinking the current time */
    private void startTitleBlink()
    {
        if(null != this.blinkTimer)
        {
            this.blinkTimer.start();
        }
    }

    /** Resets the seek bar and the current time */
    private void resetSeekBar()
    {
        // Unlike refreshPlayerUi, it keeps a cached seek bar and resets only progress and time,
        // leaving max and enabled state alone.
        if(null == this.seekBar)
        {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if(null != this.seekBar)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * @return <code>true</code> if the cached file exists
     */
    private boolean isCachedFilePresent(final String fileName)
    {
        // False without a cache service or with an empty name; otherwise checks for a file at the
        // path the cache service reports for that name.
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track if the service plays it.
     */
    private void syncServicePlaylist(final Playlist loaded)
    {
        // Callers assign loaded to this.playlist first, so the matches check compares the service
        // playlist with the loaded one. A service holding a different playlist keeps it and
        // nothing is handed over. For the same playlist the loaded copy takes the service's
        // current track and playback state before it replaces the service's playlist; with no
        // service playlist it is handed over directly.
        if((null != this.audioService) && (null != loaded))
        {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if(null != servicePlaylist)
            {
                Playlist.sync();
                if(!servicePlaylist.matches((Object)this.playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // The service's index is trusted only while its item is the one the service
                    // reports as current; otherwise the current item is looked up in the loaded
                    // list, first as an item and then by uri. Example: the service plays the item
                    // stored at index 4, the reloaded list holds it at 6, so the loaded list's
                    // current index becomes 6.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem()))
                    {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if(null != item)
                        {
                            currentTrack = loaded.indexOf(item);
                            if(currentTrack == -1)
                            {
                                currentTrack = loaded.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if(loaded.isValidIndex(currentTrack))
                    {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                loaded.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.retryCount = 0;
        }
    }

    /** Sets the shuffle and repeat icons from the saved modes */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Does not call the superclass, so this hint triggers nothing in this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /** Receives the broadcasts of SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for RINGTONE_SET and ERROR; neither action changes the screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if(!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives messages from the PlaylistManager when a playlist was loaded, expanded or saved, or an error occurred.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            boolean pendingSync = true;

            if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // pendingSync stays true only when a service exists and holds either no playlist
                // or the same playlist as this activity's previous one; only then is the playlist
                // pushed to the service again below, so a service playing a different playlist is
                // not switched.
                if((null == Audio39257.this.audioService)
                        || ((null != Audio39257.this.audioService.getPlaylist()) && !Audio39257.this.audioService.getPlaylist().isSamePlaylist(Audio39257.this.playlist)))
                {
                    pendingSync = false;
                }

                // Modes are read before the playlist is replaced, and the stored values win over
                // whatever the loaded file held.
                final Playlist.RepeatMode repeatMode = Audio39257.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio39257.this.getShuffleMode();
                final Playlist currentPlaylist = Audio39257_PlaylistManager.getCurrentPlaylist();
                if(null != currentPlaylist)
                {
                    Audio39257.this.playlist = currentPlaylist;
                    Audio39257.this.playlist.repeatMode = repeatMode;
                    Audio39257.this.playlist.shuffleMode = shuffleMode;
                    Audio39257.this.syncServicePlaylist(Audio39257.this.playlist);
                    Audio39257.this.refreshPlaylistView();
                    Audio39257.this.updateModeIcons();
                    // The adopted playlist with the applied modes is saved back through the
                    // manager; the resulting PLAYLIST_SAVED broadcast changes nothing below.
                    Audio39257.this.savePlaylist();
                    if(pendingSync)
                    {
                        Audio39257.this.audioService.setPlaylist(Audio39257.this.playlist);
                        Audio39257.this.audioService.retryCount = 0;
                    }
                    Audio39257.this.refreshPlayerUi();
                    if((null != Audio39257.this.audioService) && Audio39257.this.isCurrentPlaylistPlaying()
                            && (Audio39257.this.audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        Audio39257.this.startTitleBlink();
                    }
                }
                return;
            }
            if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load a saved playlist, the playlist is expanded from
                // the resource arrays instead.
                Audio39257.this.expandPlaylist();
                return;
            }
            if("com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if((null == Audio39257.this.audioService)
                        || ((null != Audio39257.this.audioService.getPlaylist()) && !Audio39257.this.audioService.getPlaylist().isSamePlaylist(Audio39257.this.playlist)))
                {
                    pendingSync = false;
                }

                final Playlist.RepeatMode repeatMode = Audio39257.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio39257.this.getShuffleMode();
                final Playlist currentPlaylist = Audio39257_PlaylistManager.getCurrentPlaylist();
                if(null != currentPlaylist)
                {
                    Audio39257.this.playlist = currentPlaylist;
                    Audio39257.this.playlist.repeatMode = repeatMode;
                    Audio39257.this.playlist.shuffleMode = shuffleMode;
                    Audio39257.this.syncServicePlaylist(Audio39257.this.playlist);
                    Audio39257.this.refreshPlaylistView();
                    Audio39257.this.updateModeIcons();
                    if(pendingSync)
                    {
                        Audio39257.this.audioService.setPlaylist(Audio39257.this.playlist);
                        Audio39257.this.audioService.retryCount = 0;
                    }
                }
                Audio39257.this.hideRefreshSpinner();
                return;
            }
            // Only ERROR reads a status: ERROR_EXPANDING hides the spinner, while saving and
            // loading errors and PLAYLIST_SAVED change nothing. PlaylistStatus.valueOf throws for
            // a status name it does not know.
            if(!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if(null != status)
                {
                    switch(PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        {
                            return;
                        }
                        case ERROR_LOADING:
                        {
                            return;
                        }
                        case ERROR_EXPANDING:
                        {
                            Audio39257.this.hideRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Receives the broadcasts of AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /** Receives playback status broadcasts from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Every broadcast is dropped while the service holds a different playlist, so playback
            // of another playlist never changes these controls.
            if(!isCurrentPlaylistPlaying())
            {
                return;
            }

            if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                // Converted with PlaybackState.valueOf, which throws NullPointerException when the
                // extra is missing and IllegalArgumentException for an unknown name.
                final String stateString = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing already shows pause and a zeroed position while the track loads.
                    case Preparing:
                    {
                        if(null != audioService)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        if(null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // Stopped resets position and buttons and blanks a real title, leaving the
                        // no_track placeholder as it is.
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopTitleBlink();
                        if((null != statusText) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing does a full refresh, which also restarts the progress loop.
                        refreshPlayerUi();
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows play and starts blinking the current time.
                        setPlayButtonsVisible(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // After any state change the list is redrawn so its rows show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                if(null != seekBar)
                {
                    // Position broadcasts set the bar and time directly; a missing extra gives 0.
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title is shown, the new text becomes an empty title, matching the Stopped
                // case above.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if((null != nowPlayingText) && (nowPlayingText.length() != 0))
                {
                    if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (null != statusText) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // ERROR puts the service's message in the title; TRACK_CHANGED and a missing message
            // change nothing.
            if(!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if(null != message)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Updates the cache states of the playlist tracks in the background. */
    final class PlaylistCacheTask extends AsyncTask
    {
        /** The activity invoking the task */
        Audio39257 activity;

        /**
         * Runs on the main thread; the list is redrawn only when the background pass changed a
         * status and the task was not cancelled. The activity field must be set before execute,
         * because both methods dereference it.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean refreshView = (Boolean)result;
            if(!isCancelled() && refreshView && (null != this.activity.recyclerView))
            {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks the playlist and brings each tracked cache entry in line with the files on
            // disk and with the service: stale cached flags are cleared, finished downloads are
            // flagged or reset to NONE, queued items are downloaded when auto-download is on, and
            // the service's current track is marked. It reads the activity's fields from the
            // background thread and checks isCancelled before each item.
            boolean playlistChanged = false;
            if((null != this.activity.playlist) && (null != this.activity.audioCacheService))
            {
                final boolean enabled = CacheSettings.isCacheEnabled();
                final boolean queueItems = CacheSettings.isAutoDownloadEnabled();
                if(null != this.activity.audioService)
                {
                    final boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds a different playlist, AudioItem.empty() is compared
                    // instead, so no track matches.
                    final AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for(int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null)
                        {
                            final String url = item.uri;
                            final boolean currentItemMatch = item.isSameAs(currentItem);

                            if(this.activity.audioCacheService.isTracked(url))
                            {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A cached entry loses its flag when its file is gone or caching
                                // is disabled. Example: caching disabled with the file still
                                // present also clears the flag.
                                if(cacheItem.cached)
                                {
                                    // Fix the cache entry if the file is gone
                                    if(!(enabled && this.activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        this.activity.audioCacheService.setFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is flagged as cached when its file
                                    // exists and caching is on, otherwise reset to NONE; either
                                    // way the list counts as changed.
                                    if(enabled && this.activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        this.activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                // Read from the CacheItem fetched at the top of this iteration.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if(queueItems && (CacheItem.CacheState.QUEUED == cacheState))
                                {
                                    // Cannot download a stream
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if(((CacheItem.CacheState.PLAYING == cacheState) || (CacheItem.CacheState.STREAMING == cacheState)) && (!sameList || !currentItemMatch))
                                {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Mark the track that the service is playing
                            if(sameList && currentItemMatch)
                            {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; when stopped the loop
                                // moves on without counting a change.
                                if(this.activity.audioService.isPlaying())
                                {
                                    if(this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if(!this.activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are reconciled, as above; untracked
                    // entries and entries that already agree are skipped.
                    final int size = this.activity.playlist.size();
                    for(int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null)
                        {
                            final String url = item.uri;
                            if(this.activity.audioCacheService.isTracked(url))
                            {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    if(enabled && this.activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(url, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(enabled && this.activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        this.activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if(null != this.activity.playlist)
            {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // This Boolean becomes the argument of onPostExecute.
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * A static nested class that holds the activity explicitly as owner; results go to
     * showTrackInfo, which posts its dialog work to the owner's handler.
     */
    static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {

        final Audio39257 owner;
        final AudioItem item;

        TrackInfoDownloadListener(Audio39257 theOwner, AudioItem theItem) {
            owner = theOwner; item = theItem;
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Codes -3 and -1 store the url in lastBadUrl, which is volatile so a write from
            // another thread is seen by the main thread; isNewUrl then rejects that url, so the
            // next request for it opens the dialog with empty details instead of a new lookup.
            // Other codes are ignored.
            switch (code) {
                case -3:
                case -1:
                    // Remember the URL that failed with one of these error codes.
                    owner.lastBadUrl = url;
            }
        }
    }

    /**
     * Closes the progress dialog and reports in a long toast that no track info could be
     * retrieved; onPrepareDialog posts it when dialog 3 opens without a pending item.
     */
    static final class UnableToGetInfoRunnable implements Runnable {

        final Audio39257 owner;

        UnableToGetInfoRunnable(Audio39257 theOwner) {
            owner = theOwner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
