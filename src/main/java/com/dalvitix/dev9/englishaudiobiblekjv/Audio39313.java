/*
 * Audio player screen that lists a playlist of tracks and drives playback through a bound
 * AudioService, sending commands as startService Intents and receiving state through local
 * broadcasts. onCreate either builds a fixed playlist from resource arrays or asks
 * Audio39313_PlaylistManager to load or expand one, and that result arrives later in
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * unbinds and unregisters them, so the two must stay paired. The playlist, the service reference
 * and the optional cache service reference are shared by the service callbacks, receivers, menus,
 * the track-info dialogs and CacheSyncTask. Track info runs from the context menu to progress
 * dialog 3, then a lookup task, then showTrackInfo and dialog 2.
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

public class Audio39313 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * about the "none" key.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    // State variables
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Read only when share text comes out empty, as the index given to ListNames.getName for the
     * fallback title; it starts at -1.
     */
    int currentTrackIndex = -1;
    /**
     * Ringtone request waiting on a permission: pendingType holds the context menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingTrack the playlist position. Both are -1 when
     * nothing waits, and every dialog button, cancel, permission result and settings-screen return
     * either uses them or resets them to -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Tint for play, pause, previous, next, the title, both time texts and the active shuffle and
     * repeat indicators; applyThemeColors replaces the initial value from the toolbar theme or
     * from applyColors before the controls are tinted.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; recomputed from primaryColor each time
     * applyThemeColors runs, and equal to primaryColor when no toolbar theme is set.
     */
    private int secondaryColor = -536870913;
    private int backgroundColor;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays; kept in saved state, and it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * All three receivers are registered here, so only broadcasts sent inside this app's process
     * reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Progress Bar variables
    boolean showingTrackInfo;
    /**
     * Present only when the options menu was built with needRefresh true; while it is null,
     * startRefreshAnimation can only record the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation requested before the options menu existed; onCreateOptionsMenu starts it
     * once the item is available, and the flag survives recreation through saved state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable when set in
     * onCreate and is restored from saved state otherwise.
     */
    private boolean needRefresh;

    /**
     * Looked up again on every updateControls call and cleared in onStop; progressRunnable stops
     * rescheduling itself once it finds this null.
     */
    private SeekBar seekBar;

    // Audio Player UI variables
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found lazily and cached; onStop and playTrack clear it, and a null value is what makes the
     * next updateControls rewrite the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, recorded even when no view was found; saved across
     * recreation and compared with the no_track string to decide whether a title may be replaced.
     */
    private String statusText;

    // Audio service variables
    private AudioService audioService;
    /**
     * Non-null means registered with localBroadcastManager; onStart registers only when it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service variables
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheServiceConnection; the cache code paths test audioCacheService for
     * null instead and fall back to starting AudioCacheService with an Intent.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop; its background loop checks isCancelled between items, so a
     * cancel stops the sweep part way.
     */
    private Audio39313.CacheSyncTask cacheSyncTask;

    // BroadcastReceiver variables
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Follows the same register-when-null, unregister-and-clear pairing as the other two
     * receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;


    // Track data variables
    String trackInfoTitle;
    /**
     * With trackInfoTitle above, these hold the text of track-info dialog 2: setTrackInfo fills
     * them, onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry
     * them across recreation so a reopened dialog shows the same content.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, read from the live view when state is saved and
     * reapplied by onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused for as long as that managed dialog
     * exists.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched behind progress dialog 3; set before showDialog(3) and
     * cleared by showTrackInfo, the cancel listener and onDestroy. It is saved as a Parcelable,
     * and a restored value counts as showing track info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Lookup task currently running; cancelled with interruption from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Status URL of the last live stream whose lookup returned null or empty stats; only one URL
     * is remembered and a new failure replaces it. volatile makes a write on one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    // Playlist variables
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it and refreshPlaylistAdapter
     * scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist; once onServiceConnected finds the same playlist in the service,
     * this field holds the service's own instance, so index and mode changes made on either side
     * are seen by both.
     */
    private Playlist playlist;
    private MetadataLoader pendingLoader;
    /**
     * When true and the service is connected, onServiceConnected or refreshPlaylistAdapter starts
     * track 0 and clears the flag; a pending autoPlayTrack takes precedence over it.
     */
    private boolean refreshPending;

    // Misc variables
    private Toast toast = null;
    /**
     * True from onServiceConnected until unbind in onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time before the connection
     * callback arrives; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries: ringtone, notification and alarm entries appear only
     * when their flag is true (the ringtone entry also needs telephony), and onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses whether the options menu keeps the share item, which is then always shown as an
     * action with the share icon.
     */
    private boolean enabledShare = true;
    /**
     * Current phase of the paused-time blink; each BlinkTimer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posts run on the thread that created the activity;
     * showTrackInfo and the lookup error paths use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    private int trackInfoRotation = -1;
    /**
     * Read once from the AutoPlayTrack extra on first creation; -1 means none, and whichever of
     * onServiceConnected or refreshPlaylistAdapter uses it resets it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;        // Track to be played on service connection

    // Service callbacks
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        /**
         * Callback method called when the service is bound to the activity
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baBinder)
        {
            // The binder carries the service in serviceRef; this cast requires that AudioService
            // hands out a ServiceBinder whose reference is an AudioService.
            Audio39313.this.audioService = (AudioService)((ServiceBinder)baBinder).serviceRef.get();
            Audio39313.this.serviceBound = true;

            updateControls();
            isProgressDebugEnabled();
            // A service already paused on this activity's playlist restarts the blinking time
            // display at once after reconnecting.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlink();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When the service already holds a non-empty copy of this playlist, the
                    // activity adopts the service's instance and gives it to the adapter, so both
                    // share current index and playback state. A different non-empty playlist in
                    // the service is left alone and the local one stays separate.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter pageAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pageAdapter != null)
                            pageAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced with the activity's, so a
                    // later playTrack or play button finds it there.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // Example: launched with AutoPlayTrack 3, the first connection plays track 3 and
                // resets the field to -1, so a later reconnection does not replay it;
                // refreshPending is cleared at the same time so track 0 does not follow.
                if (Audio39313.this.autoPlayTrack >= 0)
                {
                    Audio39313.this.playTrack(Audio39313.this.autoPlayTrack);
                    Audio39313.this.autoPlayTrack = -1;
                    Audio39313.this.refreshPending = false;
                }
                else if (Audio39313.this.refreshPending)
                {
                    Audio39313.this.playTrack(0);
                    Audio39313.this.refreshPending = false;
                }
            }
            // The shuffle and repeat icons are redrawn from preferences after the service may have
            // taken over the playlist.
            syncModes();
        }

        /**
         * Callback method called when the service is unbound
         */
        @Override
        public final void onServiceDisconnected(ComponentName classname)
        {
            Audio39313.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it stores the reference, sets the bound flag
     * and calls changeFile before mergeAndDelete with the two file names shown; on disconnect it
     * clears the flag and pendingLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        /**
         * Callback method called when the service is bound to the activity
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baBinder)
        {
            Audio39313.this.audioCacheService = (AudioCacheService)((ServiceBinder)baBinder).serviceRef.get();
            Audio39313.this.cacheServiceBound = true;

            Audio39313.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39313.this.audioCacheService.mergeAndDelete("Audio39313_cache.dat");
            isAutoPlayEnabled();
        }

        /**
         * Callback method called when the service is unbound
         */
        @Override
        public final void onServiceDisconnected(ComponentName classname)
        {
            Audio39313.this.cacheServiceBound = false;
            Audio39313.this.pendingLoader = null;
            isAutoPlayEnabled();
        }
    };

    // Toggles the visibility of the current time text while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current phase and then flips it, so the time alternates between
        // visible and invisible; with no currentTimeView the tick neither changes visibility nor
        // flips the phase.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        // Example: position 61000 sets the bar to 61000 and the text to TimeFormatter's form of
        // it; -1 means the service has no position, the bar receives -1, which ProgressBar clamps
        // to its minimum, and the text shows 0:00. The runnable reposts itself after 1000 ms only
        // while the service reports playing, so pausing ends the loop until updateControls posts
        // it again.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                isProgressDebugEnabled();
            }
        }
    };

    /**
     * Delegates to the shared static helper with the key "none".
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * The class names come from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39313_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    // One-time initialization of this Activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the player controls, wires click listeners, sets up the list, restores saved
        // fields, reads AutoPlayTrack and then decides how the playlist is obtained. The order
        // matters: the controls stub must be inflated before the buttons are looked up, and
        // layoutManager must exist before refreshPlaylistAdapter scrolls it.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39313_activity_title);
        // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id their own
        // layout gives them; if inflation returns nothing the stub is hidden.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because setPlayButtonsVisible toggles them often; the
        // other controls are only wired here. Any button missing from the layout is skipped rather
        // than treated as an error.
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null)
            shuffleMode.setOnClickListener(this);
        ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
            repeatMode.setOnClickListener(this);

        // The list is used without a null check, so audio_main must provide R.id.recycler.
        // setHasFixedSize(true) tells RecyclerView that item changes do not change its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Handle state restore
        boolean showingTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown again at once, before the service reconnects and
            // updateControls runs.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            showingTrackInfo = false;

        // Handle Intent parameters
        Intent intent = getIntent();
        // Extras are read only on first creation, so recreation after a rotation does not start
        // the auto-play track a second time.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Create playlist.
        this.refreshPending = false;
        // While the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will still deliver the playlist to PlaylistManagerReceiver.
        if (!Audio39313_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39313_track_types,
                    R.array.Audio39313_track_files);
            if (this.playlistExpandable)
            {
                    // Expand playlist
                this.needRefresh = true;
                // The maximum age is 86400000 ms, that is 24 hours, in the normal case and 0 while
                // track info is shown or being fetched. The manager answers with PLAYLIST_LOADED,
                // or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                    // Regular, non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and types arrays, with shuffle and repeat read from preferences, and handed
                // straight to the adapter without the manager.
                builder.path = "Audio39313/" + "playlist_" + "341749_214224_39313";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio39313_track_files,
                        R.array.Audio39313_track_titles,
                        R.array.Audio39313_track_descriptions,
                        R.array.Audio39313_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On first creation the expandable flag is recomputed from the arrays; after
            // recreation the restored values stand. An expansion already running shows the refresh
            // animation, which is deferred through progressWhenReady until the menu exists.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39313_track_types,
                        R.array.Audio39313_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio39313_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.trackInfoRotation = display.getRotation();

        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor to toolbarColor, or when toolbarColor is -1 to the toolbar theme's primary
     * color (left unchanged when no toolbar theme is set), derives secondaryColor from it, then
     * tints each control that exists. Example: applyColors(bg, c) tints play, pause, previous,
     * next and the texts with c, and the inactive shuffle and repeat indicators with the theme's
     * secondary color computed for c.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            this.primaryColor = toolbarColor;
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.primaryColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.primaryColor);
    }

    /**
     * A background of -1 leaves the controls' background as it was; the foreground always goes to
     * applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.backgroundColor);
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Lower-cases the literal and appends the suffix, giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Method Called when Activity becomes visible
    @Override
    protected void onStart()
    {
        // Reads the player type preference, binds the playback service once, registers the
        // receivers and redraws the controls. The service reference may still be null here, in
        // which case updateControls shows the no-track state and runs again from
        // onServiceConnected.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        //Bind playback service
        if ((!this.serviceBound) && (!this.serviceBinding))
        {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register interest in state changed broadcasts sent by the AudioService
        if (this.audioServiceReceiver == null)
        {
            // All five service broadcast actions go to one receiver, which ignores them unless the
            // service holds this activity's playlist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        // Register interest in broadcasts sent by the SetRingtoneService
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        // Register interest in broadcasts sent by the PlaylistManagerService
        if (this.playlistManagerReceiver == null)
        {
            // Loaded, not loaded, saved, expanded and error broadcasts from this activity's own
            // playlist manager.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        updateControls();
    }

    /**
     * Only an expandable playlist is refreshed on return from the background: ads refresh, an
     * EXPANDED manager status triggers a new expansion, and a SAVED status reloads the saved file
     * with the 24-hour maximum age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio39313_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                    // Expand playlist
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                    // Load (possibly updated) playlist
                loadPlaylist(86400000L);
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

    // Method called when activity is hidden
    @Override
    protected void onPause()
    {
        // Each time the screen is hidden, the list position and playback state are written to this
        // activity's preferences.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;

    }

    /**
     * Reloads the banner into the same container used in onCreate.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Method Called when activity becomes invisible
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, stops
        // cache syncing, unbinds the service and unregisters every receiver. Unbinding does not
        // stop a service that was also started with startService, so playback can go on. Clearing
        // seekBar ends the progress loop, and clearing trackTitleView makes the next
        // updateControls rewrite the title.
        super.onStop();

        if (this.playlistExpandable && (!Audio39313_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Clearing serviceBinding here lets the next onStart bind again.
        if (this.serviceBound) 
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Don't release service
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    // Method called when activity will no longer exist
    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and the pending item dropped; the service reference is
        // cleared and the blink timer stopped before the superclass tears the activity down.
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinkHandler != null)
        {
            this.blinkHandler.stop();
        }
        super.onDestroy();
    }

    /**
     * Called when the activity is recreated for a configuration change; it only marks the flag and
     * returns whatever the superclass retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The description scroll position is read from the live dialog view only when track info is
     * showing, so a rotation restores the exact offset; every key written here is read back in
     * onCreate, and GettingTrackInfo is absent when nothing was pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Restoring happens in onCreate from the same bundle; this override only calls the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends EXPAND to Audio39313_PlaylistManager with the four resource array IDs and the playlist
     * file name, asking it to save after expanding. A template playlist built without tracks but
     * carrying path, modes and owner class is put in the manager's static slot before startService
     * is called. The result returns as PLAYLIST_EXPANDED, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39313_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39313/" + "playlist_" + "341749_214224_39313";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39313_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39313_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39313_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39313_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39313_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39313_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap the playlist. It then restores the saved list position and, when both a playlist
     * and the service exist, may start playback.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39313));
        }
        else
        {
            PlaylistAdapter pageAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (pageAdapter != null)
                pageAdapter.setPlaylist(this.playlist);
        }

        // getPreferences opens the file private to this activity, the same one savePlaybackState
        // writes listIndex into.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if ((this.playlist != null) && (this.audioService != null))
        {
            // autoPlayTrack plays only if the service is stopped, or paused on a different
            // playlist, so a track already playing is not interrupted; it is reset to -1 either
            // way. Example: service paused on this same playlist with autoPlayTrack 2 gives no
            // playback and autoPlayTrack -1.
            if (this.autoPlayTrack >= 0)
            {
                boolean playlistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || ((this.audioService.isPaused() && (!playlistLoaded))))
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            }
            else
            {
                // Without refreshPending nothing plays and the method returns early; with it,
                // track 0 plays under the same stopped-or-paused-elsewhere rule.
                if (!this.refreshPending)
                    return;
                boolean playlistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || ((this.audioService.isPaused() && (!playlistLoaded))))
                    playTrack(0);
            }
            this.refreshPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio39313_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39313");
    }

    /**
     * Start or continues playing the track at position
     * 
     * @param index
     */
    private void playTrack(int index)
    {
        // The playlist's current index moves first, even when nothing is then sent. The item comes
        // from the adapter; if it or the service is missing, nothing plays. Otherwise the service
        // gets the playlist, a zero retry count and auto-resume off, then the play action with
        // TRACK_INDEX.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        PlaylistAdapter pageAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selection = (pageAdapter != null) ? (AudioItem)pageAdapter.getItem(index) : null;
        if ((selection != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio39313.this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls take the service's now-playing
            // text. If the service is not bound, the same intent is bound and the controls update
            // from onServiceConnected instead.
            trackTitleView = null;
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * A named preferences file shared by every activity that opens the same name, unlike
     * getPreferences, which is private to this activity; it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return(getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the enum
     * name with commit, which writes before returning. Menu items pass a null message, so only
     * button presses show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Turning shuffle on reorders the local playlist, and reorders the service's playlist only
     * when hasSameOrder reports an order different from the local one, or there is no local
     * playlist. Turning it off only sets the mode; no reordering happens in this method. The mode
     * is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum.valueOf never returns null and throws
     * IllegalArgumentException for an unknown stored name, so the playlist and service fallbacks
     * run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode =  Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return(repeatMode);
    }

    /**
     * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(shuffleMode);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and -1 comes back,
     * together with the playlist's state name and current index; refreshPlaylistAdapter scrolls
     * back to listIndex.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the action bar with its icon when enabledShare is set and removed
     * otherwise. The refresh item survives only when needRefresh is true, and a refresh animation
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.enabledShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (this.needRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Each time the menu opens, the checked submenu entries are set from preferences. Example: a
     * stored ONE_TRACK checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL
     * checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items act only when a playlist exists and otherwise fall through to the superclass.
     * Shuffle items change the mode but still return unhandled, so the superclass also receives
     * them. Refresh saves the list position before asking the manager to expand.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39313_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39313");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Share text comes from the service when it has a track: its now-playing text
                // unless that equals the no_track string, plus the URI for remote items. Example:
                // now-playing text T on a remote item gives the listening_to string with T, then a
                // space and the URI.
                if ((this.audioService != null) && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                    text = getShareText(this.playlist.getCurrentItem());
                // Without a service track, the playlist's current item goes through getShareText;
                // an empty text falls back to the listening_to string with the name from
                // ListNames.getName.
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, ListNames.getName(this, this.currentTrackIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds this activity's playlist, whether it is playing, paused or
     * stopped; a null service or playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group ID encodes the action and the item ID carries the playlist position, and
     * onContextItemSelected decodes both. Group 6, track info, is added only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationSoundAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmSoundAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true for every handled group, even when the action found nothing to do; unknown
     * groups and an item ID of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                boolean cacheChanged = false;
                switch (groupId)
                {
                    // Groups 1 to 3 need WRITE_SETTINGS first: with it, showPermissionRationale
                    // checks the storage permission and sets the sound; without it, the settings
                    // screen is offered and onActivityResult resumes the same request.
                    case 1:
                        if (this.ringtoneAllowed)
                        {
                            if (canWriteSettings())
                                showPermissionRationale(1, itemId);
                            else
                                requestWriteSettingsPermission(1, itemId);
                        }
                        break;

                    case 2:
                        if (this.notificationSoundAllowed)
                        {
                            if (canWriteSettings())
                                showPermissionRationale(2, itemId);
                            else
                                requestWriteSettingsPermission(2, itemId);
                        }
                        break;

                    case 3:
                        if (this.alarmSoundAllowed)
                        {
                            if (canWriteSettings())
                                showPermissionRationale(3, itemId);
                            else
                                requestWriteSettingsPermission(3, itemId);
                        }
                        break;

                    // Shares one chosen row rather than the current track, using the same text
                    // building and fallback as the share menu item.
                    case 4:
                        if (this.shareAllowed)
                        {
                            if (this.playlist != null)
                            {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null)
                                {
                                    String text = getShareText(audioItem);
                                    String shareText = (text.length() == 0)
                                            ? getString(R.string.listening_to, ListNames.getName(this, this.currentTrackIndex))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;

                    // Live streams and non-downloadable items are skipped. With a cache service
                    // reference the download starts directly with the PendingIntent; otherwise a
                    // DOWNLOAD intent carries AUTOPLAY true and the same PendingIntent. The play
                    // intent also carries the playlist id, the manager's action prefix, the title
                    // when present and a PendingIntent that loads the saved playlist file.
                    case 11:
                        // Download the track, then play it
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                            {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39313_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty()))
                                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                                Intent loadIntent = Audio39313_PlaylistManager.createLoadIntent(this, "Audio39313_playlist.json");
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // Flags 0 make Android return an existing PendingIntent that
                                // compares equal, and extras are not part of that comparison. Each
                                // call therefore takes fresh request codes from
                                // IdGenerator.next(); with a shared code, a second download would
                                // start with the first track's TRACK_INDEX and TITLE.
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null)
                                {
                                    if (this.audioCacheService != null)
                                        this.audioCacheService.startDownload(audioItem.uri, false, true, service);
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio39313_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio39313");
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    // Download only: the same downloadable and non-stream checks, AUTOPLAY false
                    // and no play intent.
                    case 12:
                        // Download the track
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                            {
                                if (this.audioCacheService != null)
                                    this.audioCacheService.download(audioItem.uri);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    // Cancelling works only through the cache service reference; without it
                    // nothing happens.
                    case 13:
                        if ((this.playlist != null) && (this.audioCacheService != null))
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                                this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;

                    // Groups 14 and 15 both start the chosen track and log a play event.
                    case 14:
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio39313_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39313");
                        break;

                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getString(R.string.Audio39313_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39313");
                        break;

                    // Pause here and stop in group 17 act only when the service holds this
                    // playlist and the chosen row is its current track; both first reset the retry
                    // count and turn auto-resume off.
                    case 16:
                        if ((this.audioService != null) && (this.playlist != null)
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;

                    case 17:
                        if ((this.audioService != null) && (this.playlist != null)
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;

                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for any other track only the stored progress is reset, which needs
                    // the cache service. The list redraws when either branch ran.
                    case 18:
                        // Rewind the track to the beginning
                        if ((this.audioService != null) && (this.playlist != null))
                        {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                            {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null)
                                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                cacheChanged = true;
                            }
                            else if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                cacheChanged = true;
                            }
                            if (cacheChanged)
                            {
                                RecyclerView.Adapter pageAdapter = this.recyclerView.getAdapter();
                                if (pageAdapter != null)
                                    pageAdapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Deletion goes through the cache service reference when present, otherwise
                    // through a DELETE intent to AudioCacheService.
                    case 19:
                        // Delete the cached file
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                if (this.audioCacheService != null)
                                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                                else
                                {
                                    Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (this.playlist != null)
            {
                // Track info
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to choose and start the lookup.
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows permission rationale if available, and then requests permission
     */
    private void showPermissionRationale(int ringtoneType, int currentTrackIndex)
    {
        // Besides asking for permission, this also performs the action. It records the request,
        // then explains and asks for storage permission, asks directly, or, when already granted,
        // sets the sound at once. The request code is the type, 1, 2 or 3, which
        // onRequestPermissionsResult maps back to a RingtoneManager type using pendingTrack.
        this.pendingType = ringtoneType;
        this.pendingTrack = currentTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                switch(button)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType as read when the button
                                        // is pressed, so it still holds the type recorded above.
                                        ActivityCompat.requestPermissions(Audio39313.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        return;

                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Permission granted
        switch (ringtoneType)
        {
            // Example: type 2 calls setAsRingtone with TYPE_NOTIFICATION; an unknown type does
            // nothing, and the pending values are cleared in every case.
            case 1:
                setAsRingtone(currentTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(currentTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(currentTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; closing the
     * dialog by back or an outside touch runs cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 come from showPermissionRationale. An empty grantResults, as when the request
     * is interrupted, sets nothing. The pending values are cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * Records the request, then offers to open the system write-settings screen with request code
     * 50; only the positive button keeps the pending values, so onActivityResult can finish the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        this.pendingType = type;
        this.pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The package data URI opens the settings screen on this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                Audio39313.this.startActivityForResult(intent, 50);
                                return;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Checks to see if the WRITE_SETTINGS is allowed. Applications on Marshmallow require the android.Manifest.permission.WRITE_SETTINGS
     * permission be granted before changing a ringtone.
     *
     * @return boolean
     */
    private boolean canWriteSettings()
    {
        // On API levels below M this returns true without any check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the pending state, then posts through the handler so the dialog work runs on the
     * handler's thread even when called from a lookup callback: the progress dialog is removed,
     * the fields filled, the scroll reset to 0 and dialog 2 shown. The analytics label records
     * whether the item's URL is the last failed status URL.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo stats)
    {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio39313.this.removeDialog(3);
                    setTrackInfo(item, stats);
                    Audio39313.this.trackInfoScrollY = 0;
                    Audio39313.this.showingTrackInfo = true;
                    Audio39313.this.showDialog(2);
                    if (Audio39313.this.isValidStatusUrl(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // A status URL is valid unless its last lookup failed
    private boolean isValidStatusUrl(String url)
    {
        // Example: after a failed lookup on URL U, lastBadHtml is U, so U counts as invalid and
        // the next request shows empty info without starting StreamInfoTask; a null URL is always
        // invalid.
        return (url != null) && (!url.equals(this.lastBadHtml));
    }

    /**
     * Dialogs opened with showDialog are created once and cached until removeDialog, so dialog 2
     * inflates its view once and onPrepareDialog refills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer records the dialog as open.
                                Audio39313.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                Audio39313.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels a running lookup and removes the dialog, so
            // the next showDialog(3) builds a fresh one; without a running task the cancel only
            // closes it.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (Audio39313.this.pendingTask != null)
                        {
                            Audio39313.this.pendingTask.cancel(true);
                            Audio39313.this.pendingTask = null;
                            Audio39313.this.pendingItem = null;
                            Audio39313.this.removeDialog(3);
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

    /**
     * For dialog 2 the fields are copied in only while showingTrackInfo is set. For dialog 3 the
     * lookup for pendingItem starts here, so every showDialog(3) starts a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each field row is hidden when its text is null or empty, and setTrackInfo empties
            // artist, album and year (a file's tags come through Audio39313$17).
            if (this.showingTrackInfo && (this.trackInfoView != null))
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        titleText.setText(this.trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to the view's queue, so it runs after
                        // onPrepareDialog returns and the description text set above is in place.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio39313.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3)
        {
            // Live streams query their status through StreamInfoTask, assets are opened as an
            // AssetFileDescriptor for AssetInfoTask, and other items go to FileInfoTask with their
            // URI; the running task is kept in pendingTask so a cancel can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live stream: query the server status page unless it failed before
                    if (isValidStatusUrl(item.uri))
                    {
                        this.pendingItem = item;
                        TrackInfoTask.Listener statsListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo stats)
                            {
                                // This reference comparison treats a result as empty only if
                                // ShoutcastInfo.empty() returns one shared instance. A null or
                                // empty result marks this stream's URL as bad, and
                                // isValidStatusUrl skips the lookup for it next time.
                                if ((stats == null) || (stats == ShoutcastInfo.empty()))
                                    Audio39313.this.lastBadHtml = item.uri;
                                Audio39313.this.showTrackInfo(item, stats);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(statsListener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose status URL failed before goes straight to showTrackInfo with
                    // empty stats.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(ShoutcastInfo stats)
                    {
                        Audio39313.this.showTrackInfo(item, stats);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(new Audio39313$17(this, item));
                    this.pendingTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the pending state and still shows the dialog with
                        // empty stats, posted through the handler.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio39313.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(new Audio39313$17(this, item));
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed and an error toast shown
            // through the handler, and the failure is logged to analytics.
            if (this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio39313.this.removeDialog(3);
                        Toast.makeText(Audio39313.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; its
     * result code is ignored and the permission is checked again, continuing the pending request
     * only when both values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingType != -1) && (this.pendingTrack != -1))
                    showPermissionRationale(this.pendingType, this.pendingTrack);
            }
            else
            {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsRingtone(int track, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones; each failure shows its own toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(track))
                    item = this.playlist.getItem(track);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Only the three RingtoneManager types used by this class are accepted; any other value
        // throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);

                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private String getShareText(AudioItem item)
    {
        // Example: title "T" with album "A" and year "Y" but no artist gives "T (A, Y)", and with
        // artist "R" too it gives "T (R, A, Y)". Remote items then get a space and the URI.
        // Without a title the URI alone is used, and the result is always wrapped in the
        // listening_to string.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;
                    title = details + ")";
                }
                text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // UI Callbacks (OnClickListener)
    @Override
    public void onClick(View v)
    {
        // Play needs a service reference and does not bind; it hands over the playlist and plays
        // its current index, or 0 without a playlist. Unlike playTrack it leaves auto-resume as it
        // was.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39313_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39313");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move the local current index and redraw the list, without starting
                // playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter pageAdapter = recyclerView.getAdapter();
                    if (pageAdapter != null)
                        pageAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter pageAdapter = recyclerView.getAdapter();
                    if (pageAdapter != null)
                        pageAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each step with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
    }

    /**
     * Before the options menu exists the request is recorded in progressWhenReady and replayed by
     * onCreateOptionsMenu; afterwards the refresh item's action view is expanded at once.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    /**
     * Collapses the action view when the item exists and drops any deferred request either way.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressWhenReady = false;
    }

    /**
     * Finds the seek bar anew on each call and does nothing without one. The controls are live
     * only while the service holds this playlist; otherwise the bar is disabled and zeroed, both
     * times read 0:00, the title shows no_track, blinking stops and the list redraws.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if ((this.audioService != null) && isCurrentPlaylistPlaying())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    // The bar's maximum is the service's duration, in the same unit as
                    // getPosition, so positions map directly onto progress.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text is
                    // recorded, or the text is no_track, so an error message or a broadcast title
                    // already shown is kept.
                    if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int position = this.audioService.getPosition();
                    // -1 from the service means unknown and is shown as 0:00; the same rule
                    // applies to the duration below.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // The progress loop is posted only while playing; it keeps itself going from
                    // then on.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
                else
                    this.seekBar.setProgress(0);
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only if the service still holds this playlist
                        // when the drag happens; the time text follows the drag either way.
                        if (fromUser && (Audio39313.this.audioService != null))
                        {
                            if (Audio39313.this.isCurrentPlaylistPlaying())
                                Audio39313.this.audioService.seekTo(progress);
                            Audio39313.this.setCurrentTimeText(formatTime(progress));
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
                setPlayButtonsVisible(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter pageAdapter = this.recyclerView.getAdapter();
            if (pageAdapter != null)
                pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load Audio39313_playlist.json, passing maxAge as MAX_AGE_MILLISECS; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.action.LOAD", null, this, Audio39313_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39313_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static current-playlist slot, which
        // expandPlaylist also writes, so it is set right before the SAVE request is started.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.action.SAVE", null, this, Audio39313_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39313_playlist.json");
        Audio39313_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Shows the pause button while playing, the play button otherwise
    private void setPlayButtonsVisible(boolean playing)
    {
        // Exactly one of play and pause is shown; pause needs both playing and this playlist in
        // the service. Example: the Preparing state passes true, so pause shows while the track
        // loads.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE only retints the current drawable with primaryColor; every other mode
            // restores the shuffle drawable with secondaryColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // OFF and ALL_TRACKS share the repeat drawable and differ by tint; ONE_TRACK swaps in
            // the repeat-one drawable with primaryColor.
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates or re-uses a toast and displays a message
     *
     * @param text
     */
    private void showToast(String text)
    {
        // Reusing one Toast makes a new message replace the one on screen instead of queueing
        // behind it; null or empty text is ignored.
        if ((text != null) && (text.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        // Found lazily and cached; without the view the text is dropped.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        // currentTimeView is also the view the blink timer toggles, so until this lookup succeeds
        // blink ticks and stopBlink do nothing.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded before the view lookup, so saved state and the title comparisons
        // see the latest text even when no view exists.
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private void stopBlink()
    {
        // Forcing the time visible keeps a stop during the hidden phase from leaving it hidden;
        // nothing happens before currentTimeView is known.
        if ((this.blinkHandler != null) && (this.currentTimeView != null))
        {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String path)
    {
        // Null or empty names and a missing cache service give false; otherwise the cache service
        // turns the name into a file path that is checked on disk.
        return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Fills the track info fields, adding the server status for live streams
    private void setTrackInfo(AudioItem item, ShoutcastInfo stats)
    {
        // Same rule as the lookup listener: stats count as missing only when they are null or the
        // very instance ShoutcastInfo.empty() returns. Missing stats give the plain item title
        // and an empty server block.
        if ((stats != null) && (stats != ShoutcastInfo.empty()))
        {
            // Example: item title "T" with song title "S" gives T, two line separators, then S.
            // The server block reads online for any nonzero status, then current and unique
            // listeners, peak, maximum and bitrate, one per line.
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            else
                this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here (a file's tags come through Audio39313$17), so
        // onPrepareDialog hides those rows.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private static String formatTime(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    private void resetSeekBar()
    {
        // Unlike updateControls, this leaves the bar's enabled state and maximum untouched and
        // only zeroes the progress and time text.
        if (this.seekBar == null)
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlink()
    {
        if (this.blinkHandler != null)
            this.blinkHandler.start();
    }

    /**
     * Moves the service onto a newly loaded playlist while keeping its current track. From
     * PlaylistManagerReceiver, this.playlist already equals newPlaylist, so the first check
     * compares the service's playlist with the new one. If they neither match nor are the same
     * playlist, the method returns and the service keeps its own list. A service with no playlist
     * simply receives the new one.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();

                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the service's current track if it still matches the item at that index
                    int lastIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item there is still the playing one;
                    // otherwise the playing item is searched in newPlaylist by item, then by URI.
                    // Example: the playing item found at 6 makes 6 the new current index; an index
                    // not valid in newPlaylist leaves its index unchanged.
                    if ((lastIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(lastIndex), this.audioService.getCurrentItem())))
                    {
                        // Otherwise look up the current track in the new playlist, by item then by uri
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            lastIndex = newPlaylist.indexOf(currentTrack);
                            if (lastIndex == -1)
                                lastIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            lastIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(lastIndex))
                        newPlaylist.setCurrentIndex(lastIndex);
                }
                // Playback state is copied across so the new list reports the same playing, paused
                // or stopped state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Icons are drawn from stored preferences rather than the playlist, so they agree with what
     * the menus check.
     */
    private void syncModes()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean isControlUpdateEnabled()
    {
        return true;
    }

    private static boolean isProgressDebugEnabled()
    {
        return false;
    }

    private static boolean isTitleUpdateEnabled()
    {
        return true;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Broadcast Receivers

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no playlist or was on the old version of this one; only then does the
                // service receive the new list again below.
                boolean playAgain = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences and override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39313_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: syncPlaylist keeps the service's track first, the adapter
                    // then shows the new list, icons follow, and the list is saved again.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    syncModes();
                    savePlaylist();

                    if (playAgain)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    isControlUpdateEnabled();
                    updateControls();
                    isProgressDebugEnabled();

                    // A service already paused on the new list restarts the blinking time display.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlink();
                    isAutoPlayEnabled();
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file could not be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
                return;
            }
            // Handled like a load but without saving here, since EXPAND was sent with
            // SAVE_AFTER_EXPANDING; the refresh animation stops even when no playlist arrived.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playAgain = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio39313_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    syncModes();

                    if (playAgain)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts enter here; SAVED falls through with no effect. The STATUS
            // extra must hold a PlaylistStatus name, and only ERROR_EXPANDING changes anything, by
            // stopping the refresh animation.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39313.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // playback of another playlist never changes these controls.
            String action = intent.getAction();

            // Broadcasts that update the user interface
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlaybackState. Preparing shows the
                // service title, the pause button and a reset bar; Stopped resets the bar and
                // blanks a real title; Playing runs updateControls; Paused shows play and starts
                // blinking. Every state change also redraws the list.
                String playbackStateText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackStateText))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopBlink();
                        // A title already showing no_track is left alone; any other title is
                        // cleared.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    case Playing:
                        isControlUpdateEnabled();
                        updateControls();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;

                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter pageAdapter = recyclerView.getAdapter();
                if (pageAdapter != null)
                    pageAdapter.notifyDataSetChanged();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isProgressDebugEnabled();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isTitleUpdateEnabled();
                // Example: an empty or missing title becomes no_track; a non-empty title arriving
                // while the service is stopped and a real title is shown becomes an empty string.
                String title = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if ((title != null) && (title.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        title = "";
                }
                else
                    title = getString(R.string.no_track);
                setTrackTitle(title);
                return;
            }
            // TRACK_CHANGED is ignored; only ERROR enters, and its message replaces the title,
            // which updateControls then keeps because it differs from no_track.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because both callbacks dereference it.
         */
        Audio39313 activity;

        /**
         * The list redraws only when the sweep changed something and the task was not cancelled in
         * the meantime.
         */
        @Override
        protected final void onPostExecute(Object loadedObject)
        {
            Boolean cacheChanged = (Boolean)loadedObject;
            if ((!isCancelled()) && cacheChanged && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter pageAdapter = this.activity.recyclerView.getAdapter();
                if (pageAdapter != null)
                    pageAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Walks every playlist item and reconciles the cache service's record with the files on
         * disk and, when the service is known, with what is playing. Example: an item marked
         * cached whose file is gone, or with caching disabled, has its flag cleared; a DOWNLOADED
         * item without the flag is flagged when its file exists and reset to NONE otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist activityPlaylist = this.activity.playlist;
            boolean cacheChanged = false;

            if ((activityPlaylist != null) && (this.activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    boolean isPlayingList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, isPlayingList is false, so the
                    // playing-item branch below never runs for this list.
                    AudioItem playingItem = (isPlayingList) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);

                            if (this.activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }

                                // QUEUED items are queued again when auto-download is on; an item
                                // marked PLAYING or STREAMING that is not the service's current
                                // item of this playlist is marked STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Requeue item
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                        this.activity.audioCacheService.download(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isPlayingList || (!isPlaying)))
                                {
                                    // This item should not be playing
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING from the service, or
                            // PAUSED; in any other service state it is skipped and not counted as
                            // a change.
                            if (isPlayingList && isPlaying)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!this.activity.audioService.isPaused())
                                        continue;
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else    // audioService == null
                {
                    // Without a service only the file reconciliation runs; nothing is queued again
                    // and no playback state changes.
                    int n = this.activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    this.activity.audioCacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The boxed result is unboxed again in onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
