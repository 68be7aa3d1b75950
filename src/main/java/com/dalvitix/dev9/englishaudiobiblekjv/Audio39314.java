/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, lists it in a
 * RecyclerView through PlaylistAdapter, and drives a bound AudioService with play, pause, stop,
 * skip and seek intents. onStart binds the player and registers three local broadcast receivers,
 * and onStop undoes both, so player and playlist-manager events reach the views only while the
 * activity is started. Expandable playlists are loaded, expanded and saved by
 * Audio39314_PlaylistManager, whose results return as PLAYLIST_* broadcasts that swap in a new
 * playlist and sync it to the player. Shuffle and repeat modes persist in shared preferences and
 * are mirrored into both the local and the service's playlist.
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
 * Receives clicks from the player buttons through View.OnClickListener, and row clicks and row
 * context-menu requests through the two PlaylistAdapter listener interfaces; refreshPlaylistView
 * builds the adapter with this activity passed in for them.
 */
public class Audio39314
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean initialized = true;
    /**
     * One helper instance shared by every Audio39314 instance; isHelperEnabled asks it about this
     * activity, passing "none".
     */
    private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Permission request codes double as the sound type: setSoundWithPermission passes the type
     * straight to requestPermissions, so onRequestPermissionsResult can switch on the returned
     * code to pick ringtone, notification or alarm.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings panel opened from requestWriteSettings;
     * onActivityResult matches it to resume a pending sound request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog and onCreateDialog. TrackInfoMetadataListener and
     * UnableToGetInfoRunnable use the bare literals 2 and 3, so these values cannot change on
     * their own.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Maximum playlist age passed to loadPlaylist on a normal launch and in onRestart: 86,400,000
     * ms is 24 hours. onCreate passes 0 instead while a track info dialog is open or a lookup is
     * pending.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Context-menu group ids choose the action in onContextItemSelected, while each menu item's id
     * carries the row position, so the group ids must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_AUDIO = 11;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

    /**
     * Preference keys in the getPrefs file; the stored values are enum names, read back with
     * valueOf in getShuffleMode and getRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private int musicControlsColor;
    /**
     * Last text put in the track title by setStatusText; it is saved in instance state and
     * compared against the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected; only onDestroy clears it, so between onStop and
     * the next connection it can still point at the last service instance.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; several cache actions fall back to sending AudioCacheService intents
     * while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass over cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, filled by showTrackInfo or TrackInfoMetadataListener, and
     * written to and read from the saved Bundle so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while a lookup is pending, and saved under
     * GettingTrackInfo so a recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Url recorded by TrackInfoDownloadListener.onError; isNewTrackInfo compares against it so a
     * stream whose info lookup failed is not requested again. volatile makes a write from any
     * thread visible to the next read.
     */
    volatile String lastInfoUrl;

    /**
     * True when the track resources describe an expandable playlist; the playlist then comes from
     * Audio39314_PlaylistManager, onRestart reloads or re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it false,
     * and the connection callback and refreshPlaylistView clear it after acting on it.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null until
     * onCreateOptionsMenu runs, and null when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshing call made before refreshItem existed, so onCreateOptionsMenu can
     * start the indicator later; it is also saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate derives it from expandability or
     * restores it from the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; its OK and cancel handlers set it false, and it
     * is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader pendingLoader;

    /**
     * Player views found lazily; onStop nulls seekBar and titleView so the next refresh finds them
     * again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ListNames.getName for the fallback share text; this class never changes it from
     * -1.
     */
    int selectedIndex = -1;
    /**
     * Sound request waiting on a permission or settings dialog: the type (one of the
     * PERMISSION_REQUEST_* codes) and the track index, both -1 when none is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast statusToast = null;

    /**
     * ARGB defaults kept until applyColorTheme derives colours from the toolbar theme; primary
     * tints the main controls and marks an active shuffle or repeat mode, secondary marks an
     * inactive one.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called and cleared together with serviceBound in
     * onStop, so onStart does not bind a second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Current phase of the blink; flipped on every tick of blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; used to show
     * and remove dialogs from lookup callbacks.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; read only on a
     * fresh launch and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player binding. On connect it adopts the service and reconciles playlists: a
     * service with nothing queued gets this playlist, a service already holding the same playlist
     * lends its own instance so index and state match, and a service playing another playlist is
     * left alone. Any pending autoplay runs after that.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries the service through serviceRef; get() may yield null, which the
            // null checks below cover.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Redraws the seek bar, times and buttons now that the service can be asked for
            // position and duration.
            refreshPlayerUi();

            // A service paused on this playlist restarts the blinking time label, since the
            // receiver that would have handled a Paused broadcast is unregistered while the
            // activity is stopped.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist savedPlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes this playlist; retry count and
                // auto-resume are reset as in playTrack.
                if (savedPlaylist == null || savedPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(savedPlaylist))
                {
                    // Switching to the service's own instance keeps the current index and playback
                    // state the service tracks, and the adapter is pointed at it so the rows
                    // reflect them.
                    playlist = savedPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(savedPlaylist);
                }

                // An explicit AutoPlayTrack index wins over shouldAutoPlay; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // The shuffle and repeat indicators are drawn from the stored preferences once the
            // service is available.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache-service binding; on connect it points the cache at audio_cache.dat and
     * then calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39314_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The pending loader is dropped along with the binding.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Before the current-time view has been found the tick does nothing, and blinkVisible
            // is not flipped.
            if (currentTimeView != null)
            {
                // Visibility follows the flag and the flag flips afterwards, so ticks alternate:
                // starting from false, the first tick hides the time and the next shows it.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and moves the seek bar and current-time
     * label; refreshPlayerUi posts it the first time.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then resets to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedules itself only while playing, so a pause or stop ends the polling
                    // without removing the callback.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled()
    {
        // Delegates to the shared activityHelper, passing this activity and "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio39314_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the views, restores saved state, then picks the playlist source: if the playlist
     * manager is idle, an expandable playlist is requested from it and a plain one is built from
     * the track resources at once; if the manager is busy, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers with this manager, so the broadcasts they handle stay
        // inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39314_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            // The music controls are inflated into the stub; NO_ID makes the inflated root keep
            // whatever id its own layout gives it.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (controlStub.inflate() == null)
                controlStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updateControlButtons switches their visibility
        // on every state change; the other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // playlistView is used without null checks in playTrack, refreshPlayerUi and the
        // receivers, so the layout must contain R.id.recycler.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Set when a saved lookup was in progress; it makes the playlist load below use age 0.
        boolean trackInfoPending = false;

        // Restores the values written in onSaveInstanceState; the keys must match exactly,
        // including LastBad7Html and GettingTrackInfo.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text in the title again.
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are only read on a fresh start, so a rotation does not trigger the autoplay a
        // second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = false;

        // When the manager is neither loading nor expanding, this activity decides the source
        // itself; otherwise a request from an earlier instance is still running and its broadcast
        // will deliver the playlist.
        if (!Audio39314_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39314_track_types, R.array.Audio39314_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a normal launch passes 86,400,000 (one day) as the maximum age; with
                // the info dialog showing or a lookup pending it passes 0.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DEFAULT_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the track files, titles,
                // descriptions and types arrays with the stored shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Audio39314/playlist_341749_214224_39314";
                Playlist.PlaylistBuilder tracks = pb.addTracks(this, R.array.Audio39314_track_files, R.array.Audio39314_track_titles, R.array.Audio39314_track_descriptions, R.array.Audio39314_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // ownerClassName records which activity class built the playlist.
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Expandability and refresh visibility are recomputed only on a fresh start; after
            // recreation they were already restored from the Bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39314_track_types, R.array.Audio39314_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh indicator while an expansion runs; showRefreshing defers it until
            // the menu exists.
            if (Audio39314_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // lastRotation stays -1 if no display is returned.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyColorTheme to take colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * A backgroundColor of -1 means use the toolbar theme's primary colour; any other value
     * becomes primary as is, and opaque white, being -1 as an int, also takes the theme path.
     * Secondary starts as primary and is then derived from the theme and primary. Primary tints
     * play, pause, skip, title and times; secondary tints the shuffle and repeat indicators.
     */
    private void applyColorTheme(int backgroundColor)
    {
        if (backgroundColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, primaryColor keeps its previous value.
            if (theme != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
        }
        else
            primaryColor = backgroundColor;

        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    @Override
    protected final void applyColors(int foregroundColor, int backgroundColor)
    {
        // A foreground of -1 leaves the controls background as it is.
        if (foregroundColor != -1)
        {
            musicControlsColor = foregroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(musicControlsColor);
        }

        // The backgroundColor argument becomes the primary colour of the control icons and text,
        // or -1 selects the theme colour.
        applyColorTheme(backgroundColor);
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player, registers the three local receivers and draws the player state; onStop
     * reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already started here or in playTrack is not repeated.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent playerIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            // The same PLAYER_TYPE value 0 goes with the play intents built in onClick and in the
            // PLAY_AUDIO context action.
            playerIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            // Filter for the player's state, now-playing text, position, track and error
            // broadcasts handled by AudioServiceReceiver.
            IntentFilter stateFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            // Filter for the playlist manager's results: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter plFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, plFilter);
        }

        // Redraws with whatever service state is known; before the first connection this shows the
        // idle, disabled player.
        refreshPlayerUi();
    }

    /**
     * Runs when a stopped activity comes back. For an expandable playlist it refreshes ads and
     * checks the manager: EXPANDED starts a new expansion and returns, SAVED reloads with the
     * one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio39314_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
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
     * Stores the list scroll position and the playlist's playback state and index before the
     * activity may be killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager already reports saving or expanding, cancels
     * the cache pass, unbinds the player and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio39314_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // serviceBinding is cleared too so the next onStart binds again; audioService itself
            // is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next refreshPlayerUi or setStatusText looks them up
        // again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh indicator, since the receiver that would collapse it on
        // PLAYLIST_EXPANDED is unregistered above.
        hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info lookup and forgets its track before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (blinker != null)
        {
            // Stops the blink ticks before the views are torn down.
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending lookup is saved; onCreate treats its presence as a lookup in progress.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is up; otherwise no TrackInfoScrollY
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources. A blank playlist
     * carrying the path, load mode, modes and owner is handed over through the static
     * setCurrentPlaylist, the resource ids travel as extras, and the manager answers with
     * PLAYLIST_EXPANDED or ERROR; SAVE_AFTER_EXPANDING asks it to save afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39314_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

        pb.path = "Audio39314/playlist_341749_214224_39314";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        // Runs before startService so the manager already finds this playlist when it handles the
        // intent.
        Audio39314_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39314_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39314_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39314_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39314_track_types);
        // The same Audio39314_playlist.json name is used by loadPlaylist, savePlaylist and the
        // load intent in the PLAY_AUDIO action.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39314_playlist.json");

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshing();
    }

    /**
     * Shows the current playlist in the list and, when a service is known, carries out any pending
     * autoplay.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        // The adapter is created once; later calls only swap in the new playlist.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39314));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first fully visible row stored by savePlaybackState in the
        // activity's own preferences, or row 0 when nothing was stored.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay only starts when the service is stopped, or paused on a different playlist,
            // so a track in progress here is not interrupted. Example: a service paused on this
            // playlist gets no play request, but the autoplay request is still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                shouldAutoPlay = false;
            }
            else if (shouldAutoPlay)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(0);

                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Row taps start that row's track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio39314_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39314");
    }

    /**
     * Makes index the playlist's current track, gives the service this playlist and sends it a
     * play intent for that index. Nothing is sent when the adapter has no item at index or no
     * service is known.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The adapter item is fetched only to check that the index resolves to a track.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // Retry count and auto-resume are reset so the new request starts fresh.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            // Sent with startService as well as through the binding, so playback is not tied to
            // the activity staying bound.
            startService(intent);
            // Nulling titleView makes the next refreshPlayerUi replace the title with the new
            // track's text.
            titleView = null;

            // If the binding was lost, the same intent rebinds; the UI refresh then happens in
            // onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes; the list position and playback
     * state live separately in getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the repeat button,
     * stores the mode name and optionally shows a toast. commit writes synchronously, so
     * getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatButton(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's playlist, reshuffling
     * where needed, then redraws, stores and optionally toasts. Choosing SEQUENTIAL only changes
     * the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when hasSameOrder says it differs from the
                // local order, or when there is no local playlist, so both lists stay in step
                // after the local shuffle above.
                boolean shuffle = (playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored; RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, the service
     * and OFF are consulted only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String modeName = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL. Example:
     * nothing stored yields the name SEQUENTIAL and so ShuffleMode.SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String modeName = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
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
     * Writes the scroll position plus the playlist's playback state name and current index into
     * the activity's own preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list; 0 is stored instead.
        if (firstVisiblePosition == -1)
            firstVisiblePosition = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, pins share as an always-shown action with its icon, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Now that refreshItem exists, a deferred showRefreshing request is carried out.
            if (startProgressWhenReady)
                showRefreshing();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes. Example: ONE_TRACK checks
     * repeat_mode_single, ALL_TRACKS checks repeat_mode_all, any other mode repeat_mode_off;
     * SEQUENTIAL checks shuffle_mode_off and anything else shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off: R.id.shuffle_mode_on;

                MenuItem item = sub.findItem(shuffleId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem playlistItem = menu.findItem(R.id.repeat_mode);
        if (playlistItem != null)
        {
            SubMenu sub = playlistItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatId;
                switch (repeatMode)
                {
                    case ONE_TRACK: repeatId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatId = R.id.repeat_mode_all; break;
                    default: repeatId = R.id.repeat_mode_off; break;
                }

                MenuItem item = sub.findItem(repeatId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, current track, share, shuffle, repeat and stop; items left unhandled go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                handled = true;
                savePlaybackState();
                // Saving first keeps the scroll position that refreshPlaylistView restores once
                // the expanded playlist arrives.
                expandPlaylist();

                getEventName();
                getString(R.string.Audio39314_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39314");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }

            case R.id.goto_current_track:
            {
                handled = true;
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share:
            {
                handled = true;

                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder and appending the uri of a remote item;
                // otherwise from the playlist's current item; otherwise from the list name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        // Example: text "A" and uri "B" give "A B"; with no text only "B" is used.
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sharingIntent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                handled = true;

                // Stop goes to the service's stop action as an intent; without a service nothing
                // happens.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service holds the same playlist; refreshPlayerUi,
     * updateControlButtons and AudioServiceReceiver use it to gate player UI updates.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id is the row
     * position, which onContextItemSelected reads back. The header falls back to a generic title
     * when the row has no item, and the track info entry is added only with an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled)
            {
                // The ringtone entry also needs telephony, checked by hasPhone.
                if (hasPhone())
                    menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the row position taken from the item id; -1 or an unknown
     * group goes to the base class. Every handled group returns true, even when its checks fail
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int id = menuItem.getGroupId();

        switch (id)
        {
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // onPrepareDialog starts the lookup for trackInfoItem, so the field must
                        // be set before showDialog.
                        trackInfoItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // canWriteSettings is checked first; without that access requestWriteSettings
                    // asks for it and onActivityResult resumes the request.
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    else
                        requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, position);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_SHARE:
            {
                if (shareEnabled)
                {
                    Intent sharingIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            // getNowPlayingText formats the selected row, not the track that is
                            // playing.
                            String nowPlaying = getNowPlayingText(item);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_PLAY_AUDIO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents are not merged with earlier ones that differ only
                        // in extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // The play intent is not sent now; it is wrapped in a PendingIntent for
                        // the cache download, which can fire it later, and carries the playlist
                        // id, manager prefix, title and a load intent for the playlist file.
                        Intent startPlayIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        startPlayIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                        startPlayIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            startPlayIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);

                        startPlayIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39314_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startPlayIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);

                        Intent loadIntent = Audio39314_PlaylistManager.createLoadIntent(this, "Audio39314_playlist.json");
                        startPlayIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, startPlayIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With a bound cache service the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent to AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio39314_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39314");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    // Downloads without autoplay; live streams and items that are not downloadable
                    // are skipped.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_CANCEL:
            {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_PLAY:
            {
                // Play and resume both start the row again through playTrack.
                playTrack(position);

                getEventName();
                getString(R.string.Audio39314_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39314");
                break;
            }

            case CONTEXT_MENU_GROUP_ID_RESUME:
            {
                playTrack(position);

                getEventName();
                getString(R.string.Audio39314_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39314");
                break;
            }

            case CONTEXT_MENU_GROUP_ID_PAUSE:
            {
                // Pause and stop are sent only when the row is the current track of the playlist
                // the service is playing.
                boolean changed = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (changed)
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_STOP:
            {
                boolean changed = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (changed)
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_RESTART:
            {
                // Restart seeks the playing track to 0 and resets its stored progress; for any
                // other row only the stored progress is reset, which needs a bound cache service.
                // Rows are redrawn if anything changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(position), 0);

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            startService(intent);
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

        return true;
    }

    /**
     * Records the pending request, then checks storage write permission. Already granted: the
     * sound is applied and the request cleared. Not granted: a rationale dialog or a direct
     * request follows, with type as the request code.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;

        final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
            {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // Uses the stored permissionRequestType as the request code, which
                                // holds the type recorded at the start of this request.
                                ActivityCompat.requestPermissions(Audio39314.this, permissions, permissionRequestType);
                                break;
                            }

                            // Any button other than positive, negative included, drops the pending
                            // request.
                            default:
                            {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };

                String fileSaveRequest = getString(R.string.file_save_permission_request);
                showPermissionRationale(fileSaveRequest, dialogListener, cancelListener);
            }
            else
            {
                // The result arrives in onRequestPermissionsResult, which reads
                // permissionRequestTrack.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else
        {
            switch (type)
            {
                case PERMISSION_REQUEST_RINGTONE:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_ALARM_SOUND:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after the immediate path; the dialog paths clear it when they finish.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Both buttons share dialogListener, which tells them apart by whichButton; dismissing with
     * back or outside goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.ok, dialogListener);
        ad.setNegativeButton(android.R.string.cancel, dialogListener);
        ad.setOnCancelListener(cancelListener);

        // Create and show the dialog
        ad.create().show();
    }

    /**
     * Resumes a sound request after the storage permission dialog. Empty grantResults, as after an
     * interrupted request, counts as denied. The pending request is cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;

        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Stores the pending request and explains why write-settings access is needed; OK opens the
     * system panel, anything else drops the request.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // Open the "Can modify system settings" panel for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // onActivityResult re-checks canWriteSettings when the panel returns.
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    default:
                    {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };

        String writeRequest = getString(R.string.write_settings_permission_request);
        showPermissionRationale(writeRequest, dialogListener, cancelListener);
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Fills the track info fields and swaps the progress dialog for the info dialog. Posting to
     * mainHandler keeps the dialog work on the main thread when this is called from a lookup
     * callback. Task and item are cleared at once, so the lookup counts as finished.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String line = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() is compared by reference, so only null or that exact
                    // object means no stream data.
                    boolean liveStream = (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty());
                    if (liveStream)
                    {
                        // Example: item title "Radio" with song title "Hymn" gives "Radio", two
                        // line separators, then "Hymn".
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line + line + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds the stream block line by line: online or offline from a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            line + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            line + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            line + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            line + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank here (a file's tags come through
                    // TrackInfoMetadataListener), so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields into the dialog views.
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the url differs from lastInfoUrl.
                    if (isNewTrackInfo(item.uri))
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastInfoUrl; while lastInfoUrl is null, every
     * non-null url is new.
     */
    private boolean isNewTrackInfo(String url)
    {
        return (url != null && !url.equals(lastInfoUrl));
    }

    /**
     * Creates each managed dialog once per id; onPrepareDialog fills or starts it every time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Kept in trackInfoView for onPrepareDialog and for the scroll position saved in
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
                            // the next onCreate check.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next showDialog
                // rebuilds it; the stop and removal only happen while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * For the info dialog, copies the saved fields into the views and hides each section whose
     * text is empty. For the progress dialog, starts the lookup for trackInfoItem, choosing
     * stream, asset or file metadata by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        titleText.setText(getString(R.string.track_has_no_title));
                    else
                        titleText.setText(trackInfoTitle);
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // A section's heading, underline and text are shown or hidden together; the same
                // rule repeats for album, year, stream data and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);

                    if (artistUnderline != null)
                        artistUnderline.setVisibility(View.VISIBLE);

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);

                    if (artistUnderline != null)
                        artistUnderline.setVisibility(View.GONE);

                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.VISIBLE);

                    if (albumUnderline != null)
                        albumUnderline.setVisibility(View.VISIBLE);

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);

                    if (albumUnderline != null)
                        albumUnderline.setVisibility(View.GONE);

                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.VISIBLE);

                    if (yearUnderline != null)
                        yearUnderline.setVisibility(View.VISIBLE);

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);

                    if (yearUnderline != null)
                        yearUnderline.setVisibility(View.GONE);

                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.VISIBLE);

                    if (shoutcastUnderline != null)
                        shoutcastUnderline.setVisibility(View.VISIBLE);

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);

                    if (shoutcastUnderline != null)
                        shoutcastUnderline.setVisibility(View.GONE);

                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descrLabel = trackInfoView.findViewById(R.id.description_heading);
                View descrUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView descrView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descrLabel != null)
                        descrLabel.setVisibility(View.VISIBLE);

                    if (descrUnderline != null)
                        descrUnderline.setVisibility(View.VISIBLE);

                    if (descrView != null)
                    {
                        descrView.setText(trackInfoDescription);
                        descrView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out; the saved
                            // offset is applied only when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descrLabel != null)
                        descrLabel.setVisibility(View.GONE);

                    if (descrUnderline != null)
                        descrUnderline.setVisibility(View.GONE);

                    if (descrView != null)
                        descrView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Each show of the progress dialog starts one lookup; after recreation trackInfoItem
            // may come from the saved Bundle.
            final AudioItem item = trackInfoItem;

            if (item == null)
            {
                // Without an item the progress dialog is removed and a failure toast is shown from
                // the main handler.
                if (mainHandler != null)
                    mainHandler.post(new UnableToGetInfoRunnable(this));

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            else
            {
                if (item.type.isLiveStream())
                {
                    // A stream url that failed before, stored in lastInfoUrl, is not requested
                    // again; empty info is shown at once instead.
                    if (isNewTrackInfo(item.uri))
                    {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        // StreamInfoTask reports to TrackInfoDownloadListener, which forwards
                        // results to showTrackInfo and records failing urls.
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info)
                        {
                            showTrackInfo(item, info);
                        }
                    };

                    // Assets are opened inside the playlist folder when one is set. Example:
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with a null or empty
                    // folder, "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoMetadataListener(this, item));
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            String assetFilename = (assetDirectory != null && !"".equals(assetDirectory))
                                ? assetDirectory + "/" + filename
                                : filename;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                        }
                        catch(IOException e)
                        {
                            // If the asset cannot be opened, the lookup is dropped and the dialog
                            // shows only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() { @Override public void run() { showTrackInfo(item, null); } });
                        }
                    }
                    else
                    {
                        // Other files are read by path from item.uri.
                        FileInfoTask fileTask = new FileInfoTask(new TrackInfoMetadataListener(this, item));
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
        }
    }

    /**
     * On return from the write-settings panel, resumes the pending sound request if access is now
     * granted and both pending values are set; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionRequestTrack != -1)
                    setSoundWithPermission(permissionRequestType, permissionRequestTrack);
            }
            else
            {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports a phone unless the telephony manager says PHONE_TYPE_NONE; a missing manager counts
     * as a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. It needs
     * mounted external storage, a playlist and a valid index, and it refuses live streams and,
     * without telephony, ringtones; each failure shows a toast.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder and the RingtoneManager type;
                    // its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // Instruct the user to enable external storage.
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names one of the three RingtoneManager types for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds share text for an item: its title with album, artist and year in brackets where
     * present, plus the uri for remote items, or only the uri when there is no title. The result
     * is always formatted through listening_to, even when empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String trackText = item.title;
            if (trackText != null && trackText.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Psalm 23" with album "Psalms" and artist "Reader" and no year
                // gives "Psalm 23 (Psalms, Reader)"; with only an artist it gives "Psalm 23
                // (Reader)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackText += " (";

                    if (hasAlbum)
                    {
                        trackText += album;

                        if (hasArtist)
                        {
                            trackText += ", " + artist;
                            if (hasYear)
                                trackText += ", " + year;
                        }
                        else if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackText += artist;

                        if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackText += year;
                    }

                    trackText += ")";
                }

                if (item.isRemote())
                {
                    // trackText cannot be empty here because it began with a non-empty title.
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                        trackText += item.uri;
                    }
                }

                nowPlaying = trackText;
            }
            else
            {
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it plays this playlist, otherwise they move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the service this playlist and starts its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio39314_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39314");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                // Moves the highlighted track without starting playback.
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle: off -> one track -> all tracks -> off
            switch (getRepeatMode())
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the indicator and cancels any deferred request.
     */
    private void hideRefreshing()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service when it plays this playlist,
     * and resets them to an idle state otherwise. The seek bar is looked up again each time
     * because onStop drops it.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view is not cached yet, no status
                    // exists, or it shows no_track; playTrack nulls titleView to force the new
                    // track's text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setStatusText(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the one-second progress polling while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A user drag seeks the service only when it plays this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // audioService is non-null in this branch, as checked above.
                updateControlButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar, zero times, no_track title, no blinking, and the list
                // redrawn so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio39314_playlist.json with maxAge; the answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.action.LOAD", null, this, Audio39314_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39314_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through the static setter before the intent, then
     * asks it to save under the shared file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.action.SAVE", null, this, Audio39314_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39314_playlist.json");

        Audio39314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateControlButtons(boolean playing)
    {
        // A playing service only counts when it plays this playlist; exactly one of play and pause
        // ends up visible.
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Primary colour marks shuffle as on and secondary as off; SHUFFLE keeps the current drawable,
     * the other cases reset it to the shuffle icon.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn in primary colour,
     * OFF and any other value in secondary.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String statusText)
    {
        if (statusText != null && statusText.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null)
            {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * These setters find their view on first use and do nothing when the layout lacks it.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is stored even when no title view exists, so it still reaches the saved Bundle.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * The blinker can stop with the label hidden, so it is made visible again; nothing happens
     * until currentTimeView has been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for it.
     */
    private boolean hasCacheFile(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the track the service is currently on
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without a service or a loaded playlist; a service with no playlist
        // simply takes the loaded one.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.sync();
                // When the service's playlist does not match the local one, it is replaced only if
                // it is the same playlist as the loaded one; a service playing another playlist is
                // left untouched.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service's index is trusted only if the item at it is the item the
                    // service is playing; otherwise that item is searched in the loaded playlist,
                    // first as an item and then by uri. Example: if the playing item moved from
                    // index 3 to 5 in the loaded playlist, indexOf finds 5.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentTrack = -1;
                    }

                    // An index that isValidIndex rejects leaves the loaded playlist's index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(currentTrack))
                        loadedPlaylist.setCurrentIndex(currentTrack);
                }

                // The loaded playlist takes the service's playback state so the rows can show it.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one,
     * keeps the stored shuffle and repeat modes, is synced to the player and shown; not loaded
     * starts an expansion; an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local playlist is replaced, so the service is compared with
                // the playlist shown until now: no service, or a service on another playlist, is
                // not updated.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio39314_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    // Stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Saves the loaded playlist back with the current modes.
                    savePlaylist();

                    // audioService is non-null here because updateService is false whenever it is
                    // null.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    // Resumes blinking if the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio39314_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The expansion has finished, so the indicator is collapsed even when no playlist
                // was returned.
                hideRefreshing();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39314.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name; valueOf throws for any other
                // string. Only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshing();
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
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service plays this activity's
     * playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String msg = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(msg))
            {
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or an
                // unknown name.
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button and resets progress before playback begins.
                    case Preparing:
                    {
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());

                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updateControlButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");

                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes the whole player, which also restarts the progress
                        // polling.
                        refreshPlayerUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updateControlButtons(false);
                        // Paused starts the blinking time label.
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(msg))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(msg))
            {
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped with a real title shown, the title is
                // blanked instead of taking the new text.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setStatusText(text);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(msg))
            {
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(msg))
            {
                String error = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (error != null)
                    setStatusText(error);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity, read on the background thread by doInBackground, so it must be assigned
         * before execute.
         */
        Audio39314 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the background pass changed something and the task was
            // not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles each playlist item's cache record with the files on disk and, when a
            // service is known, with what it plays. Returns whether any record changed.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // With caching disabled hasFile is always false, so cached flags are cleared and
                // downloaded records fall back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, isCurrentTrack only matters together with
                    // isPlayingPlaylist, which is false, so no row gets a playing status.
                    AudioItem currentItem = (isPlayingPlaylist)
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A record flagged as cached whose file is gone loses the flag.
                            if (cacheItem.cached)
                            {
                                boolean hasFile = (cacheEnabled && activity.hasCacheFile(cacheItem.fileName));

                                if (!hasFile)
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record without the flag gains it when the file
                                // exists and otherwise falls back to NONE; either way the list has
                                // changed.
                                boolean hasFile = (cacheEnabled && activity.hasCacheFile(cacheItem.fileName));

                                if (hasFile)
                                    activity.cacheService.setFlag(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are downloaded when auto-download is on; a PLAYING or
                            // STREAMING record that is not the current track of the playlist being
                            // played becomes STOPPED.
                            if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isPlayingPlaylist || !isCurrentTrack))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live player state; any other state leaves both the record and the
                        // changed flag alone.
                        if (isPlayingPlaylist && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }

                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the cache flags are reconciled.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean hasFile = (cacheEnabled && activity.hasCacheFile(cacheItem.fileName));

                                if (!hasFile)
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasFile = (cacheEnabled && activity.hasCacheFile(cacheItem.fileName));

                                if (hasFile)
                                    activity.cacheService.setFlag(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed for AsyncTask's Object result; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Forwards stream info results to the owning activity and stores urls that fail with status -1
     * or -3 in lastInfoUrl, so isNewTrackInfo treats them as known and the next request shows
     * empty info without a fetch. Other error codes are ignored.
     */
    static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {
        final AudioItem item;

        TrackInfoDownloadListener(final Audio39314 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo result) {
            // Passes the stream info straight to showTrackInfo, which does its UI work through the
            // main handler.
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int status) {
            switch (status) {
            case -3:
            case -1:
                // save this URL for later
                owner.lastInfoUrl = url;
                break;
            default:
                break;
            }
        }

        // declare a final field
        private final Audio39314 owner;
    }

    /**
     * Fills the track info fields from file or asset metadata and replaces the progress dialog
     * with the info dialog; the literals 3 and 2 are DIALOG_PROGRESS and DIALOG_TRACK_INFO.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
        final AudioItem item;

        TrackInfoMetadataListener(final Audio39314 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        // populate and show the Track Info dialog
        @Override
        public final void onMetadataLoaded(final TrackMetadata metadata) {
            owner.removeDialog(3);

            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;

            // Null metadata leaves artist, album and year blank, which hides those sections.
            if (null != metadata) {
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
            // Clearing the item marks the lookup as finished, so it is not saved as pending.
            owner.trackInfoItem = null;

            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        // declare a final field
        private final Audio39314 owner;
    }

    /**
     * Posted to the main handler when there is no item to look up: removes the progress dialog (id
     * 3, DIALOG_PROGRESS) and shows a failure toast.
     */
    static final class UnableToGetInfoRunnable implements Runnable {
        UnableToGetInfoRunnable(final Audio39314 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }

        // declare a final field
        private final Audio39314 owner;
    }
}
