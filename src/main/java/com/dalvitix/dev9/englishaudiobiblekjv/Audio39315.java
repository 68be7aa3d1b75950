/*
 * Lists a fixed set of audio tracks and controls their playback through a bound AudioService, with
 * play, pause, previous, next, shuffle and repeat buttons, a seek bar, time labels and a title.
 * The playlist is built either directly from resource arrays or, when expandable, by
 * Audio39315_PlaylistManager, which loads a saved JSON file or expands the arrays in the
 * background. The manager answers with local broadcasts that replace the playlist and hand it to
 * the service. Service state reaches the UI through AudioServiceReceiver broadcasts and a
 * one-second polling runnable while playing; shuffle and repeat choices persist in shared
 * preferences and go to both the local and service playlists. Row context menus offer track info
 * fetched behind a progress dialog, sharing, cache actions and setting a track as a phone sound
 * after permission checks. Binding and receivers live from onStart to onStop, so every use of
 * audioService allows for null.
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

import com.dalvitix.dev9.englishaudiobiblekjv.AudioService.PlaybackState;
import com.dalvitix.dev9.englishaudiobiblekjv.CacheItem.CacheState;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.AdvanceReason;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.LoadMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.RepeatMode;
import com.dalvitix.dev9.englishaudiobiblekjv.Playlist.ShuffleMode;
import com.dalvitix.dev9.englishaudiobiblekjv.PlaylistAdapter.ContextMenuListener;
import com.dalvitix.dev9.englishaudiobiblekjv.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click, row click and row context-menu listener, which is why onCreate and
 * refreshPlaylistView pass this for each role. Most handlers act through the service when it holds
 * the same playlist as the activity, and otherwise change only the local playlist.
 */
public class Audio39315 extends AndromoActivity implements
        View.OnClickListener, ContextMenuListener, ItemClickListener {

    // controls layout
    private int controlsColor;

    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they only hear broadcasts sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These receiver fields are non-null only between onStart and onStop; the null checks in
     * onStart keep a repeated onStart from registering a second copy, and onStop nulls each field
     * after unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it. It is saved across recreation, and when it comes back true onCreate
     * requests the saved playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, read in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog; every freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the sections of the track info dialog; onPrepareDialog hides the
     * heading, divider and text of any section whose string is null or empty, so streams leave
     * artist, album and year blank and files leave the stream status blank.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with an item's uri by isNewPage: a live stream whose uri equals this value is shown
     * with empty stream info instead of being fetched. Declared volatile so a write from any
     * thread is visible to the UI thread; it survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate by Playlist.isExpandable over the track type and file arrays. When true
     * the playlist comes from Audio39315_PlaylistManager, is saved in onStop and is reloaded or
     * re-expanded in onRestart; when false it is built directly from the resource arrays.
     */
    private boolean playlistExpandable;

    // recycler view
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is stored as listIndex by savePlaybackPosition and scrolled
     * back to by refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;
    /**
     * Refresh action item; non-null only after onCreateOptionsMenu kept it because
     * needRefreshAction was true. startRefreshing and stopRefreshing expand and collapse its
     * action view, and while it is null a refresh request is parked in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;         // if true, should start a refresh progress indicator when possible
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
     * across recreation because onCreate skips recomputing it while the playlist manager is busy.
     */
    private boolean needRefreshAction;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheRefreshTask refreshTask;

    /**
     * Survives recreation as the parcelable GettingTrackInfo; onPrepareDialog for the progress
     * dialog reads it to decide what to fetch, and a null value there leads to the error path.
     */
    AudioItem                       trackInfoItem;                  // current track thats info is being displayed or pending
    /**
     * Held so the progress dialog's cancel listener and onDestroy can cancel the running fetch;
     * the result callbacks set it back to null.
     */
    TrackInfoTask                   trackInfoTask;                  // for grabbing mp3 metadata
    /**
     * Inflated once when the info dialog is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View                    trackInfoView;                  // dialog view for displaying track info

    /**
     * Passed to ListNames.getName to produce the fallback share text when no track text could be
     * built.
     */
    int                             nowPlayingIndex         = -1;
    /**
     * Both pending values use -1 for nothing pending and return to -1 once a sound is applied, a
     * permission result arrives, or a permission dialog is declined or cancelled. The type is 1, 2
     * or 3, the same numbers as the ringtone, notification and alarm context menu groups.
     */
    private int                     pendingRingtoneType     = -1;   // pending ringtone action to take permission for
    private int                     pendingTrackIndex       = -1;   // index of pending track to apply ringtone to

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether the title may be overwritten or cleared.
     */
    private String                  statusText;                     // current status text
    private boolean                 autoPlayPending;                // set to true if a track should autoplay once the playlist is ready
    /**
     * Read from the AutoPlayTrack extra only on a fresh launch, and consumed at most once by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and the
     * service; it takes priority over autoPlayPending.
     */
    private int                     autoPlayTrack           = -1;   // index of the track that should be played once the playlist is ready


    // what kind of audio player to use.
    private PlayerType              playerType              = PlayerType.STREAM;    // default is stream

    // error handling
    private Toast                   toast                   = null; // toast for mode switching

    // button tinting
    private int                     tintColor               = 0xdfffffff;
    /**
     * Active controls and active shuffle or repeat indicators use the full tint, inactive
     * indicators this dimmed one; applyTheme replaces both, starting the dimmed tint equal to the
     * full one and swapping in the theme's secondary color when a toolbar theme exists.
     */
    private int                     dimmedTintColor         = 0xdfffffff;

    // service info
    private boolean                 serviceBound            = false;        // is service bound
    /**
     * Set when bindService is requested so onStart does not ask again before onServiceConnected
     * sets serviceBound; onStop clears both flags after unbinding.
     */
    private boolean                 serviceBinding          = false;        // is service binding
    /**
     * Set and cleared by cacheServiceConnection; the handlers below test cacheService for null
     * instead of this flag.
     */
    private boolean                 cacheBound;                             // is cache service bound

    // user preferences
    private boolean                 ringtoneEnabled         = false;        // enable/disable setring 2 ring
    /**
     * These flags gate both the track context menu entries and their handlers. With the values set
     * here, Share is the only entry added besides Track Info; the ringtone entry additionally
     * requires telephony.
     */
    private boolean                 notificationEnabled     = false;        // enable/disable setring 2 notif
    private boolean                 alarmEnabled            = false;        // enable/disable setring 2 alarm
    private boolean                 shareEnabled            = true;         // enable/disable "Share" context menu item
    /**
     * Controls the Share entry of the options menu: when false onCreateOptionsMenu removes it,
     * when true it is shown as an always-visible action with the share icon.
     */
    private boolean                 shareMenuVisible        = true;         // enable/disable "Share" menu item

    // currently displayed info
    private boolean                 timeVisible             = false;        // current time label enabled state used for blinking when paused

    /**
     * Created with the activity on the main thread, so the metadata callbacks and showTrackInfo
     * post their UI work here no matter which thread calls them.
     */
    private final Handler           handler                 = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until a default display is found.
     */
    private int                     lastRotation            = -1;           // display rotation when created

    /**
     * The view fields are looked up lazily by their setters and fetched again when null; onStop
     * and playTrack null trackTitleView so the next refreshPlaybackState writes the service's
     * now-playing text again.
     */
    private TextView                currentTimeView;
    private TextView                totalTimeView;
    private TextView                trackTitleView;
    /**
     * Fetched again on every refreshPlaybackState and nulled in onStop, so progressRunnable and
     * the position broadcast stop touching it once the activity is stopped.
     */
    private SeekBar                 seekBar;
    /**
     * The activity's playlist. It is replaced by the service's instance when both are the same
     * playlist, and by the playlist manager's result after a load or expansion, so the object can
     * be shared with the service.
     */
    private Playlist                playlist;
    /**
     * Play and pause occupy one slot: setPlayingState makes one of them visible and hides the
     * other.
     */
    private ImageButton             playButton;
    private ImageButton             pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader          metadataLoader;

    // service connection for communicating with audio service
    private AudioService            audioService;
    /**
     * Runs when bindService from onStart or playTrack completes. It syncs the controls with the
     * service, then reconciles playlists: a non-empty service playlist that is the same as ours
     * replaces ours so both share one object, an empty or absent one receives ours, and a
     * different non-empty one is left alone. Any pending autoplay then runs once.
     */
    private ServiceConnection       serviceConnection       = new ServiceConnection()
                                                            {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // ServiceBinder exposes the service through serviceRef; the value read here can be
            // null, which is why each step below checks audioService.
            audioService        = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound        = true;

            // Refreshing first brings the seek bar, times, title and play or pause button in line
            // with the service before any playlist is swapped.
            refreshPlaybackState();

            // A paused service on this playlist makes the current-time label blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: the service still holds this playlist from an earlier visit with track
                // 3 current; isSamePlaylist matches, so the activity adopts that object and with
                // it the service's current index and modes.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // The retry count is reset and autoresume turned off whenever this
                        // connection hands a playlist over, as playTrack also does.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter was built around the old object, so it is pointed at the
                        // adopted one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending, which plays the first
                // track; both are cleared so autoplay happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from what the service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps pointing at the old service until
            // onDestroy nulls it, so a non-null audioService does not by itself mean the service
            // is bound.
            serviceBound = false;
        }
    };

    // service connection for communicating with cache service
    private AudioCacheService       cacheService;
    private ServiceConnection       cacheServiceConnection  = new ServiceConnection()
                                                            {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the audio service connection.
            cacheService   = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound     = true;

            // changeFile runs before mergeAndDelete, so the merge call works against the file
            // chosen by the first call, audio_cache.dat, and is given Audio39315_cache.dat.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39315_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound     = false;
            // The metadata loader is dropped together with the cache connection.
            metadataLoader = null;
        }
    };

    /**
     * Tick action for the paused-time blink; blinkTimer.start runs when playback on this playlist
     * pauses, and startTimeBlink stops it on play, prepare and stop. Each tick applies timeVisible
     * before flipping it. Example: timeVisible starts false, so the first tick hides the label and
     * sets the flag, the second shows it again, and so on.
     */
    private BlinkTimer blinkTimer   = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible == true)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. It reposts itself only when
     * isPlaying is true, so polling ends on its own after a pause or stop, and
     * refreshPlaybackState starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the shared helper with the literal key none.
     */
    @Override
    protected boolean isHelperEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    private static boolean                                  defaultEnabled      = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper           activityHelper      = new AndromoActivity.ActivityHelper();

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio39315_activity_title);
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken first because onStart registers all receivers through it.
        broadcastManager    = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39315_activity_title);

        boolean restored = false;

        // The controls bar is a ViewStub filled with music_controls. NO_ID as the inflated id lets
        // the inflated root keep the id from that layout, and a stub that inflates nothing is
        // hidden.
        ViewStub stub =
        (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayingState toggles them repeatedly; each
        // button found gets this activity as click listener, and buttons absent from the layout
        // are skipped.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view is used without a null check, here and in many
        // handlers. Fixed size tells it adapter changes do not alter its own size.
        recyclerView    = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager   = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restoring after recreation. restored becomes true when the info dialog was showing or a
        // metadata fetch was pending, which later drops the maximum age of the playlist load to 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo    = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored            = showingTrackInfo;
            // The key LastBad7Html must stay identical to the one written in onSaveInstanceState.
            lastBadHtml         = savedInstanceState.getString("LastBad7Html");
            trackInfoItem       = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                restored = true;
            }
            trackInfoTitle      = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum      = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist     = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear       = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText          = savedInstanceState.getString("StatusText");
            // A restored status goes into the title at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three drive the refresh item and its progress; they are restored because the
            // branch below that runs while the manager is busy does not recompute them after
            // recreation.
            startProgressWhenReady  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction       = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable      = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is read only for a fresh launch, so rotating the screen does not start the
        // track again.
        Intent intent   = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack   = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending     = false;
        String folder       = "Audio39315/playlist_341749_214224_39315";

        // With the playlist manager idle the playlist is created now; while it is loading or
        // expanding nothing is built here, and the result arrives later as a PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast.
        if (Audio39315_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable  = (Playlist.isExpandable(this, R.array.Audio39315_track_types, R.array.Audio39315_track_files));
            if (playlistExpandable)
            {
                needRefreshAction   = true;
                // Maximum age for the saved JSON: 86400000 ms, one day, normally, and 0 when
                // recreating with the info dialog showing or a fetch pending.
                long millis         = showingTrackInfo || restored ? 0L : 86400000L;

                loadPlaylist(millis);
            }
            else
            {
                // Non-expandable case: the playlist is built synchronously from the four parallel
                // resource arrays under the fixed asset folder, with shuffle and repeat taken from
                // the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = folder;
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio39315_track_files,
                        R.array.Audio39315_track_titles, R.array.Audio39315_track_descriptions,
                        R.array.Audio39315_track_types);
                loaded.loadMode     = LoadMode.AUTOMATIC;
                loaded.shuffleMode  = getShuffleMode();
                loaded.repeatMode   = getRepeatMode();
                // ownerClassName records which activity owns the playlist.
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // The adapter is attached now; autoplay here proceeds only if audioService already
                // exists, otherwise onServiceConnected performs it.
                refreshPlaylistView();
            }
        }
        else
        {
            // Manager busy: on a fresh launch the expandable flags are computed here, while after
            // recreation the restored values stay. A running expansion shows the refresh progress
            // right away.
            if (savedInstanceState == null)
            {
                playlistExpandable  = (Playlist.isExpandable(this, R.array.Audio39315_track_types, R.array.Audio39315_track_files));
                needRefreshAction   = playlistExpandable;
            }

            if (Audio39315_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // start banner ad
        LinearLayout bannerView = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner loads into contentAdLayout; refreshAds reloads it there.
        AdManager.loadBanner(this, bannerView);

        // get the current rotation.
        WindowManager wm        = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display         = wm.getDefaultDisplay();
        // Rotation is stored only when a default display is available.
        if (display != null)
        {
            lastRotation    = display.getRotation();
        }

        // -1 selects the toolbar theme's color as the tint.
        applyTheme(-1);
    }

    /**
     * initial of -1 takes the tint from the toolbar theme's primary color, keeping the current
     * tint when no theme is set; any other value becomes the tint directly. -1 is also the int
     * form of opaque white, so passing white takes the theme path. Transport buttons and the title
     * and time labels get the full tint, the shuffle and repeat indicators the dimmed one.
     */
    private void applyTheme(int initial)
    {
        if (initial == -1)
        {
            int current             = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (current != 0)
            {
                tintColor           = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, current));
            }
        }
        else
        {
            tintColor    = initial;
        }

        // The dimmed tint stays equal to the full tint when there is no toolbar theme.
        dimmedTintColor  = tintColor;
        int theme        = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            dimmedTintColor  = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }


        //settings nav button tints
        ImageView view;

        view    = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view    = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }

        view    = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }


        view    = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view    = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
        }

        view    = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(tintColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar color alone; the toolbar color always goes to
     * applyTheme, where -1 again means the theme color.
     */
    @Override
    protected void applyColors(int backgroundColor, int toolbarColor)
    {
        if (backgroundColor != -1)
        {
            controlsColor = backgroundColor;

            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null)
            {
                bar.setBackgroundColor(controlsColor);
            }
        }

        applyTheme(toolbarColor);
    }

    /**
     * Returns audio_event: Audio lowercased plus the _event suffix.
     */
    private static String getEventName()
    {
        String commonName   = "Audio";
        String eventName    = commonName.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls.
     * Each step is guarded so a repeated onStart adds no second binding or receiver.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType      = PodcastPreferences.getPlayerType(this);

        // bind service
        if (serviceBound == false && serviceBinding == false)
        {
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the bind intent.
            serviceBinding  = true;
            Intent startIntent	= new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra(
                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE",
                    0);

            bindService(  	startIntent,
                    		serviceConnection,
                    		Context.BIND_AUTO_CREATE);
        }

        // register broadcast receiver for audio service.
        if (audioServiceReceiver == null)
        {
            // The five audio service broadcasts handled by AudioServiceReceiver.
            IntentFilter filter     = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            // Filter matching only requires an intent's categories to be among the filter's, so
            // broadcasts sent with no category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver    = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService.
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter     = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver    = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter     = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver    = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // refresh ui
        refreshPlaybackState();
    }

    /**
     * Only expandable playlists are refreshed when the activity returns from stopped: an EXPANDED
     * status starts a new expansion and a SAVED status reloads the file with a one-day maximum
     * age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status   = Audio39315_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long max    = 86400000L;

                loadPlaylist(max);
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are written on every pause, before the activity can
        // be stopped or killed.
        savePlaybackPosition();
        retainingInstance   = false;
    }


    @Override
    public void refreshAds()
    {
        // Reloads the banner after the base class refresh.
        super.refreshAds();

        // restart the banner ad
        LinearLayout bannerView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerView);
    }

    /**
     * Mirror of onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the refresh task is cancelled, the service unbound with both flags cleared so the
     * next onStart binds again, every receiver unregistered and cached views dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && Audio39315_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (refreshTask != null)
        {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (serviceBound == true)
        {
            unbindService(serviceConnection);
            serviceBound    = false;
            serviceBinding  = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropped views are looked up again on the next refresh; a null seekBar also stops
        // progressRunnable from updating it.
        trackTitleView  = null;
        seekBar         = null;

        stopRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // An unfinished metadata fetch is cancelled and the blink timer stopped before the base
        // class tears down.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem      = null;

        this.audioService       = null;

        if (this.blinkTimer != null)
        {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance   = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is written only while the
     * dialog is showing with its view in place; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view   = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY   = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays in the
     * background. An empty playlist carrying the folder, modes and owner is stored with
     * setCurrentPlaylist before startService, and the intent passes the four array ids, the JSON
     * filename and a request to save afterwards. The refresh progress runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        // ask the playlist manager to expand the track files into a new playlist.
        Intent expandIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39315_PlaylistManager.class);
        Playlist.PlaylistBuilder builder    = new Playlist.PlaylistBuilder(this);
        builder.path          = "Audio39315/playlist_341749_214224_39315";
        builder.loadMode        = LoadMode.AUTOMATIC;
        builder.shuffleMode     = getShuffleMode();
        builder.repeatMode      = getRepeatMode();
        builder.ownerClassName    = getClass().getName();

        Audio39315_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39315_track_files);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39315_track_titles);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39315_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39315_track_types);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39315_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, scrolls to the saved
     * listIndex, then runs any pending autoplay. Autoplay proceeds only when the service is
     * stopped or is paused on a different playlist, so returning to a paused session of this
     * playlist does not restart it; the pending request is cleared either way.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter    = this.recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39315);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the named file used by
        // getPrefs; with no listIndex stored the list scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // True when the service holds this playlist, playing or not.
                boolean isplaying   = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isplaying))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack   = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isplaying   = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isplaying))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            // analytics
            getEventName();
            getString(R.string.Audio39315_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39315");
        }
    }

    /**
     * Marks index as current even without a service, then starts playback only when the adapter
     * has an item there and audioService exists: the playlist goes to the service, then a play
     * intent with the track index. Example: tapping row 2 sets current index 2 and sends
     * TRACK_INDEX 2.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces refreshPlaybackState to rewrite the title from the service.
            trackTitleView  = null;

            // audioService outlives onStop, so it can be set while unbound; the play intent then
            // also serves as the bind intent. When bound, the controls refresh at once.
            if (serviceBound == false)
            {
                serviceBinding  = true;

                bindService(    intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; distinct from getPreferences,
     * which holds the list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode name with a synchronous commit. Menu selections pass null and show no toast;
     * the indicator button passes a message.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The local playlist gets the mode and is reshuffled on SHUFFLE. The service's playlist gets
     * the same mode, but on SHUFFLE it is reshuffled only when hasSameOrder reports an order
     * different from the local playlist, so the two are not shuffled independently once they
     * agree. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist   = null;
        if (audioService != null)
        {
            audioServicePlaylist    = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                boolean equal;
                if (this.playlist != null)
                {
                    equal   = audioServicePlaylist.hasSameOrder(this.playlist);
                }
                else
                {
                    equal   = false;
                }
                if (equal == false)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored name wins, OFF when nothing is stored; valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
     * apply only when getPrefs returns null. Example: stored ONE_TRACK gives ONE_TRACK even if the
     * playlist holds ALL_TRACKS.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode                 = null;

        SharedPreferences prefs         = getPrefs();
        if (prefs != null)
        {
            String string = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode    = RepeatMode.valueOf(string);
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode        = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode        = this.audioService.getRepeatMode();
            }
            else
            {
                mode        = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode                = null;

        SharedPreferences prefs         = getPrefs();
        if (prefs != null)
        {
            String string = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());

            mode    = ShuffleMode.valueOf(string);
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode        = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode        = this.audioService.getShuffleMode();
            }
            else
            {
                mode        = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state and current index; nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackPosition()
    {
        if (this.layoutManager != null)
        {
            int first   = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
            {
                first   = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit   = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", first);

                    if (this.playlist != null)
                    {
                        // The state is stored by enum name and the current index as an int.
                        edit.putString("playerState", this.playlist.playbackState.name());

                        int current = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", current);
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Share is shown as an always-visible action or removed according to shareMenuVisible; refresh
     * is kept only when needRefreshAction is set. A refresh requested before the menu existed
     * starts now that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater   = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible)
        {
            MenuItem share  = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem    = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            this.refreshMenuItem    = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the base class helper, which receives the inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked entries follow the saved preferences; any
     * shuffle mode other than SEQUENTIAL checks the On entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subMenuItem;
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int id          = ShuffleMode.SEQUENTIAL == getShuffleMode() ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subMenuItem     = subMenu.findItem(id);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int id              = R.id.repeat_mode_off;
                RepeatMode mode     = getRepeatMode();
                // Each RepeatMode maps to its menu entry; id starts at the Off entry.
                switch (mode)
                {
                    case OFF:
                    {
                        id  = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id  = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id  = R.id.repeat_mode_all;
                        break;
                    }
                }

                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // eaten stays false for the shuffle entries and for repeat entries when there is no
        // playlist, so those items also reach the base class.
        boolean eaten   = false;
        switch (item.getItemId())
        {
            // Share text priority: the service's now-playing text unless empty or equal to
            // no_track, plus the uri of a remote item; then the local current item; then the list
            // name. Example: now-playing T on a remote item with uri U gives the listening_to text
            // for T, a space, then U.
            case R.id.share:
            {
                String shareMessage	= "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title    = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false)
                    {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem     = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage   += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage    = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0)
                {
                    // Fallback text: the list name for nowPlayingIndex, wrapped with listening_to.
                    shareMessage    = ListNames.getName(this, this.nowPlayingIndex);

                    shareMessage    = getString(R.string.listening_to, shareMessage);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                eaten   = true;
                break;
            }
            // Saves the list position, then expands the playlist again from the resource arrays.
            case R.id.refresh:
            {
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio39315_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39315");
                Analytics.trackEvent("Audio", "Refresh", null);
                eaten   = true;
                break;
            }
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eaten   = true;
                break;
            }
            // Stop goes through a service intent; without a service nothing happens, but the item
            // still counts as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent   = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                eaten   = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    eaten   = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    eaten   = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    eaten   = true;
                }
                break;
            }
        }

        if (eaten == false)
        {
            eaten   = super.onOptionsItemSelected(item);
        }

        return eaten;
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state;
     * a paused or stopped service still counts. False while either side is null.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying   = false;
        if (audioService != null && playlist != null)
        {
            Playlist audioServicePlaylist    = (audioService.getPlaylist());
            if (playlist.isSamePlaylist(audioServicePlaylist))
            {
                isPlaying   = true;
            }
        }

        return isPlaying;
    }

    /**
     * Builds the title with the non-empty artist, album and year in parentheses, appends the uri
     * for remote items and wraps the result with listening_to. Example: title T, artist A, empty
     * album, year Y gives T (A, Y). With an empty title the uri alone is used; with a null item
     * listening_to wraps an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text		= "";

        if (item != null)
        {
            String title        = item.title;
            if (title != null && title.length() > 0)
            {
                String artist       = item.artist;
                String album        = item.album;
                String year         = item.year;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid  = album != null && album.length() > 0;
                boolean yearValid   = year != null && year.length() > 0;
                if (artistValid || albumValid || yearValid)
                {
                    title   += " (";
                    if (artistValid)
                    {
                        title    += artist;

                        if (albumValid)
                        {
                            title   += ", " + album;
                        }

                        if (yearValid)
                        {
                            title   += ", " + year;
                        }
                    }
                    else if (albumValid)
                    {
                        title   += album;

                        if (yearValid)
                        {
                            title  += ", " + year;
                        }
                    }
                    else if (yearValid)
                    {
                        title  += year;
                    }

                    title   += ")";
                }

                if (item.isRemote() == true)
                {
                    if (title.length() > 0)
                    {
                        title   += " ";
                    }
                    title   += item.uri;
                }
                text    = title;
            }
            else
            {
                String uri  = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text    = item.uri;
                }
            }
        }

        text	= getString(R.string.listening_to, text);

        return text;
    }



    // Called to build the context menu of a track.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected reads back as the index. An invalid position leaves the menu
        // empty.
        if (this.playlist == null || this.playlist.isValidIndex(position) == false)
        {
            // The position is not in the playlist. Abort!
            return;
        }

        AudioItem item  = this.playlist.getItem(position);
        if (item != null)
        {
            String name = item.title;
            menu.setHeaderTitle(name);

            menu.add(   6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }



        // The ringtone entry also needs a phone radio, checked through hasTelephony.
        if (this.ringtoneEnabled == true && hasTelephony())
        {
            menu.add(   1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled == true)
        {
            menu.add(   2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled == true)
        {
            menu.add(   3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled == true)
        {
            menu.add(   4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    // Called when a track context menu item is selected.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches on the group id set by onCreateItemContextMenu, using the item id as the
        // track index. Each handled group returns true even when its action could not run, so only
        // items with id -1 and unknown groups reach the base class.
        boolean eaten   = false;

        // The itemId is the index.
        int index       = item.getItemId();

        // -1 is not a track index.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 6: // track info
            {
                if (this.playlist != null)
                {
                    // A null item leaves the dialog unshown.
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // This will start the background task to get the info.
                        this.trackInfoItem  = audioItem;

                        // Display the dialog that will ask the user to wait!
                        showDialog(REQUEST_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                eaten   = true;
                break;
            }
            case 1: // ringtone
            {
                // Groups 1 to 3 share one flow: with write-settings access the storage permission
                // check and the apply run at once; otherwise the system settings page is offered
                // first and onActivityResult resumes with the remembered type and index.
                if (this.ringtoneEnabled == true)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                eaten   = true;
                break;
            }
            case 2: // notification sound
            {
                if (this.notificationEnabled == true)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                eaten   = true;
                break;
            }
            case 3: // alarm sound
            {
                if (this.alarmEnabled == true)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                eaten   = true;
                break;
            }
            case 4: // share
            {
                // Sharing from a row uses that row's text rather than the now-playing track; with
                // no playlist or no item an error toast appears instead.
                if (this.shareEnabled == true)
                {
                    Intent sendIntent     = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareMessage    = getNowPlayingText(audioItem);
                            if (shareMessage.length() == 0)
                            {
                                shareMessage    = ListNames.getName(this, this.nowPlayingIndex);

                                shareMessage    = getString(R.string.listening_to, shareMessage);
                            }


                            sendIntent  = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                eaten   = true;
                break;
            }
            case 11: // download and play
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Download and play handles only downloadable, non-live items. A PendingIntent
                    // that plays this track in AudioService, carrying the playlist id, the
                    // manager's action prefix, the title and a nested PendingIntent that reloads
                    // the playlist JSON, is handed to the cache service with the download.
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                    {
                        // IdGenerator supplies distinct request codes; PendingIntents whose
                        // intents differ only in extras are otherwise treated as one, and with
                        // flags 0 a later request would get back the earlier extras.
                        int playIntentID        = IdGenerator.next();

                        Playlist playlist   = this.playlist;
                        String title        = audioItem.title;

                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                                index);

                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra(    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39315_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false)
                        {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }

                        // Add the Playlist Load Intent
                        Intent loadIntent   = Audio39315_PlaylistManager
                                .createLoadIntent(this, "Audio39315_playlist.json");

                        playIntent.putExtra(
                                "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Create pending intent for playing the specified track.
                        PendingIntent piPlay    = PendingIntent.getService(this,
                                playIntentID,
                                playIntent,
                                0);

                        if (piPlay != null)
                        {
                            // A bound cache service starts the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the uri and
                            // the autoplay extras.
                            if (this.cacheService != null)
                            {
                                this.cacheService.startDownload(audioItem.uri, false, true, piPlay);
                            }
                            else
                            {
                                // start the caching service.
                                Intent cacheIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", piPlay);

                                startService(cacheIntent);
                            }


                            // analytics
                            getEventName();
                            getString(R.string.Audio39315_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39315");
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                eaten   = true;
                break;
            }
            case 12: // download
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Download only: the same item checks, with autoplay false on the intent path.
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                eaten   = true;
                break;
            }
            case 13: // cancel download
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                eaten   = true;
                break;
            }
            case 14:
            {
                // Groups 14 and 15 both play the track at the index and log the play.
                playTrack(index);

                getEventName();
                getString(R.string.Audio39315_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39315");
                eaten   = true;
                break;
            }
            case 15:
            {
                playTrack(index);

                getEventName();
                getString(R.string.Audio39315_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39315");
                eaten   = true;
                break;
            }
            case 16: // pause the current track
            {
                // Pause and stop apply only when the service holds this playlist and the row is
                // its current track; other rows are ignored.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eaten   = true;
                break;
            }
            case 17: // stop the current track
            {
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eaten   = true;
                break;
            }
            case 18: // rewind the track
            {
                // Rewind: on the current track the service seeks to 0 and the cached progress is
                // reset; on any other row only the cached progress is reset, which needs the cache
                // service. Rows are redrawn when anything changed.
                if (audioService != null && this.playlist != null)
                {
                    boolean changed  = false;

                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        changed  = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress2(this.playlist.getUri(index), 0);
                        changed  = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter    = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                eaten   = true;
                break;
            }
            case 19: // delete the cached file
            {
                // Deletes the cached file through the bound service, or through a DELETE intent to
                // the cache service when unbound.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                eaten   = true;
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return eaten;
    }

    /**
     * type is 1 ringtone, 2 notification or 3 alarm. Without storage permission the request uses
     * type as its request code, so onRequestPermissionsResult maps the code straight back to the
     * sound type; a rationale dialog comes first when the system asks for one. With permission
     * already granted the sound is applied at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex   = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldRequest   = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldRequest)
            {
                String message  = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The pending type doubles as the request code.
                                        ActivityCompat.requestPermissions(
                                                Audio39315.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex   = -1;

                                        break;
                                    }
                                    default:
                                    {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex   = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex   = -1;
                            }
                        });
                // Returns with the pending values kept; the permission result, a declined dialog
                // or a cancel clears them.
                return;
            }

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Example: type 2 applies the track as TYPE_NOTIFICATION.
        switch (type)
        {
            case 1:
            {
                applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex   = -1;
    }

    /**
     * The same listener serves both buttons; its which argument tells OK from Cancel.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission; the pending values are
     * cleared afterwards whatever the outcome, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex   = -1;
    }

    /**
     * Remembers the type and index, then asks for the write-settings grant. OK opens the system
     * page for this package with request code 50, and onActivityResult checks the grant again and
     * resumes; Cancel, any other button and dismissal clear the pending values.
     */
    private void requestWriteSettings(  int type,
                                        int trackIndex)
    {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex   = trackIndex;

        String message  = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent   = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(intent, MY_PERMISSIONS_WRITE_SETTINGS_RESULT);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex   = -1;

                                break;
                            }
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex   = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex   = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite    = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite    = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Turns stream info into the dialog's fields. Everything after clearing the task and item is
     * posted to the handler, so it runs on the main thread even when called from a worker
     * callback. A null info, or the ShoutcastInfo.empty() instance compared by reference, yields
     * the item title alone with no stream status.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // reset the trackinfotask and audioitem, then post a runnable to display a dialog with the metadata.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // remove the previous dialog.
                    removeDialog(REQUEST_DIALOG_GETTING_TRACK_INFO);

                    // metadata is valid
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // line.separator gives the platform newline placed between the lines
                        // below.
                        String separator    = System.getProperty("line.separator");

                        // With a song title the dialog title reads the item title, a blank line,
                        // then the song. Example: item T and song S give T, two line separators,
                        // S.
                        String title = info.getSongTitle();
                        if (title.length() > 0)
                        {
                            title    = item.title + separator + separator + info.getSongTitle();
                        }
                        else
                        {
                            title    = item.title;
                        }

                        trackInfoTitle = title;

                        // Status text: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        String status   = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status  += separator;

                        String listeners= getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        listeners   += separator;
                        status      += listeners;
                        String peak     = getString(
                                R.string.metadata_peak_listeners, info.peakListeners);

                        peak        += separator;
                        status      += peak;
                        String max      = getString(
                                R.string.metadata_max_listeners, info.maxListeners);

                        max         += separator;
                        status      += max;
                        String bitRate  = getString(
                                R.string.metadata_bitrate, info.bitrate);
                        status      += bitRate;

                        trackInfoShoutcast  = status;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast  = "";
                    }

                    // Streams carry no file tags, so artist, album and year are blanked and their
                    // sections hidden.
                    trackInfoArtist	= "";
                    trackInfoAlbum	= "";
                    trackInfoYear	= "";

                    trackInfoDescription    = item.description;

                    trackInfoScrollY    = 0;

                    showingTrackInfo    = true;

                    // display the new ShoutCast metadata in a dialog.
                    showDialog(REQUEST_DIALOG_TRACK_INFO);

                    // analytics
                    if (isNewPage(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True only when html is non-null and differs from lastBadHtml; a null html is never new, and
     * any non-null html is new while lastBadHtml is null.
     */
    private boolean isNewPage(String html)
    {
        boolean isNew   = false;
        if (html != null && html.equals(this.lastBadHtml) == false)
        {
            isNew   = true;
        }

        return isNew;
    }

    /**
     * Ids of the managed dialogs shown with showDialog, followed by the request code for the
     * write-settings screen.
     */
    private static final int REQUEST_DIALOG_TRACK_INFO                      = 2;
    private static final int REQUEST_DIALOG_GETTING_TRACK_INFO              = 3;
    private static final int MY_PERMISSIONS_WRITE_SETTINGS_RESULT           = 50;

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them on every show. The progress dialog cancels its fetch when the user dismisses it and
     * removes itself so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case REQUEST_DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog  = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    /**
                     * Called when the progress dialog is cancelled. This cancels the
                     * task that is retrieving the track info.
                     */
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only when a task is still running; otherwise nothing is cleared.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);

                            trackInfoTask   = null;
                            trackInfoItem   = null;

                            removeDialog(REQUEST_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case REQUEST_DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                this.trackInfoView  = inflater.inflate(R.layout.audio_track_info, null);

                dialog  = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            // Both OK and cancel mark the dialog as no longer showing, so a later
                            // recreation does not treat it as open.
                            showingTrackInfo    = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo    = false;
                        }
                    })
                    .create();

                break;
            }
            default:
            {
                dialog  = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields; each of the five sections shows its
        // heading, divider and text only for a non-empty value.
        if (id == REQUEST_DIALOG_TRACK_INFO)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView title  = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty or null title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        title.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading    = this.trackInfoView.findViewById(R.id.artist_heading);
                View line       = this.trackInfoView.findViewById(R.id.artist_line);
                TextView body   = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null)
                    {
                        body.setText(this.trackInfoArtist);
                        body.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null)
                    {
                        body.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line    = this.trackInfoView.findViewById(R.id.album_line);
                body    = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null)
                    {
                        body.setText(this.trackInfoAlbum);
                        body.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null)
                    {
                        body.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line    = this.trackInfoView.findViewById(R.id.year_line);
                body    = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null)
                    {
                        body.setText(this.trackInfoYear);
                        body.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null)
                    {
                        body.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line    = this.trackInfoView.findViewById(R.id.shoutcast_line);
                body    = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null)
                    {
                        body.setText(this.trackInfoShoutcast);
                        body.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null)
                    {
                        body.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line    = this.trackInfoView.findViewById(R.id.description_line);
                body    = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null)
                    {
                        body.setText(this.trackInfoDescription);
                        body.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting lets the ScrollView lay out the new text before the saved
                            // offset is applied; the offset is restored only when a description
                            // exists.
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null)
                    {
                        body.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == REQUEST_DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the metadata fetch for trackInfoItem. Live streams fetch stream info unless
            // their uri equals lastBadHtml; other items read tags from an asset or a file path
            // and, on result or asset failure, remove this dialog and show the info dialog. A null
            // item ends in the posted error handling.
            final AudioItem audioItem	= this.trackInfoItem;
            if (audioItem != null)
            {
                // live streams: fetch the stream info
                if (audioItem.type.isLiveStream())
                {
                    if (isNewPage(audioItem.uri))
                    {
                        // save the item that is getting metadata.
                        this.trackInfoItem = audioItem;

                        StreamInfoTask task = new StreamInfoTask(new Audio39315$16(this, audioItem));

                        // Stored so cancelling the progress dialog can cancel the fetch.
                        trackInfoTask   = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        // A uri equal to lastBadHtml skips the network fetch and shows empty
                        // stream info.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }

                // otherwise read the file's metadata from the asset or the file.
                else
                {
                    // save the item that is trying to grab id3 metadata.
                    this.trackInfoItem  = audioItem;

                    // Handles the file metadata result. All UI work is posted to the handler,
                    // whatever thread calls onMetadataLoaded.
                    MetadataListener listener = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata info)
                        {
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // reset the getting mp3 metadata task and item.
                                        trackInfoTask = null;
                                        trackInfoItem = null;

                                        // remove the getting metadata progress dialog.
                                        removeDialog(REQUEST_DIALOG_GETTING_TRACK_INFO);

                                        String artist   = "";
                                        String album    = "";
                                        String year     = "";
                                        // A null info leaves artist, album and year empty; the
                                        // stream status is blank for every file item.
                                        if (info != null)
                                        {
                                            artist  = info.artist;

                                            album   = info.album;

                                            year    = info.year;
                                        }

                                        trackInfoTitle	= audioItem.title;
                                        trackInfoArtist	= artist;
                                        trackInfoAlbum	= album;
                                        trackInfoYear	= year;
                                        trackInfoShoutcast	= "";

                                        trackInfoDescription    = audioItem.description;

                                        trackInfoScrollY    = 0;

                                        showingTrackInfo    = true;

                                        // display the track info dialog.
                                        showDialog(REQUEST_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder, or to the default folder
                    // when there is no playlist. Example: folder F and uri a.mp3 open F/a.mp3; an
                    // empty or null folder uses the uri as it is.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        trackInfoTask   = task;
                        try
                        {
                            String path   = audioItem.uri;

                            String folder   = playlist != null ? playlist.folder : "Audio39315/playlist_341749_214224_39315";
                            if (folder != null && "".equals(folder) == false)
                            {
                                path = folder + "/" + path;
                            }
                            // AssetManager.openFd throws when the asset does not exist, and also
                            // for assets stored compressed in the package.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still appears. It shows
                            // the item's title, with artist, album and year empty.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // remove the getting metadata progress dialog.
                                        removeDialog(REQUEST_DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle	= audioItem.title;
                                        trackInfoArtist	= "";
                                        trackInfoAlbum	= "";
                                        trackInfoYear	= "";
                                        trackInfoShoutcast	= "";

                                        trackInfoDescription    = audioItem.description;

                                        trackInfoScrollY    = 0;

                                        showingTrackInfo    = true;

                                        showDialog(REQUEST_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets read their tags from the uri as a file path.
                        FileInfoTask task   = new FileInfoTask(listener);

                        trackInfoTask   = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // With no item left to fetch, the progress dialog is dismissed and a toast says so.
                if (this.handler != null)
                {
                    this.handler.post(new Audio39315$19(this));
                }

                // analytics
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only the write-settings round trip is handled: with access granted the pending sound goes
     * through setSoundWithPermission, which still checks storage permission; without access the
     * pending values are dropped.
     */
    @Override
    protected void onActivityResult(    int requestCode,
            int resultCode,
            Intent data)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_WRITE_SETTINGS_RESULT:
            {
                boolean canWrite    = canWriteSettings();
                if (canWrite)
                {
                    // Both pending values must still be set, since a dialog cancel in between
                    // resets them.
                    if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRingtoneType    = -1;
                    this.pendingTrackIndex      = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager    =
        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * as is a ringtone on a device without telephony; otherwise SetRingtoneService is started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void applySound(int trackindex, int type)
    {
        String mediaState   = Environment.getExternalStorageState( );
        if (Environment.MEDIA_MOUNTED.equals(mediaState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackindex) ? playlist.getItem(trackindex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Error
                        String message  = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // disable ringtone on wifi.
                        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent   = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Error No External Storage
            String message  = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and each caller here passes one of the three.
     */
    private String getTypeName(int type)
    {
        String name = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name    = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name    = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name    = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Transport and indicator buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go through the service only when
     * it holds this playlist; otherwise they only move the local current index and redraw rows,
     * without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id  = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent           = new Intent(   audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentIndex    = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", currentIndex);

                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // analytics
                    getEventName();
                    getString(R.string.Audio39315_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39315");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent   = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent   = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingCurrentPlaylist returning true guarantees audioService is non-null
                // here.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent   = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter    = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent   = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter    = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state with a
                // toast.
                ShuffleMode mode    = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step
                // with a toast.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }
                }

            }
        }
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts it once
     * the item exists.
     */
    private void startRefreshing()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a parked request, so a later menu build does not restart it.
     */
    private void stopRefreshing()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When the service holds this playlist, the seek bar is
     * enabled with the duration as maximum, times come from the service with -1 shown as 0:00, and
     * polling starts while playing. Otherwise everything resets to the no-track state and the
     * blink stops. Without a seek bar in the layout nothing is done.
     */
    private void refreshPlaybackState()
    {
        int total               = 0;
        int current             = 0;
        seekBar                 = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    total   = audioService.getDuration();
                    seekBar.setMax(total);

                    // The title is rewritten only when the title view was dropped or the status is
                    // null or no_track, so an error message set by the receiver stays while the
                    // view is alive.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    current = audioService.getPosition();
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    total   = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Polling starts only for a playing service.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. User drags always update the time label
                // but seek the service only for this playlist; programmatic progress changes are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(  SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                setPlayingState(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayingState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                // Rows are redrawn to reflect the reset state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     * @param millis The maximum age of the saved playlist file.
     */
    private void loadPlaylist(long millis)
    {
        // Uses the same filename as savePlaylist and expandPlaylist.
        String filename = "Audio39315_playlist.json";
        Intent loadIntent   = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.LOAD", null,
                this, Audio39315_PlaylistManager.class);

        loadIntent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                filename);

        // millis travels as a long extra; callers here pass 86400000 ms or 0.
        loadIntent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millis);
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent saveIntent   = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.action.SAVE", null,
                this, Audio39315_PlaylistManager.class);

        saveIntent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39315_playlist.json");

        // The playlist is handed over with setCurrentPlaylist before startService; the intent
        // itself carries only the filename.
        Audio39315_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service is playing the same playlist.
     * @param assumePlaylist The playlist to hand to the service.
     */
    private void syncServicePlaylist(Playlist assumePlaylist)
    {
        // Does nothing without a service or playlist. When the service holds a playlist,
        // Playlist.sync runs first. A service playlist matching this.playlist is replaced
        // directly; one that does not match is replaced only when it is the same playlist as
        // assumePlaylist, after its current track is located there. The new playlist takes the
        // service's playback state, and a service holding no playlist simply receives
        // assumePlaylist.
        if (audioService != null && assumePlaylist != null)
        {
            Playlist serviceplaylist    = audioService.getPlaylist();
            if (serviceplaylist != null)
            {
                Playlist.sync();
                if (serviceplaylist.matches(this.playlist) == false)
                {
                    // A different playlist in the service is left untouched, with no handover and
                    // no retry reset.
                    if (serviceplaylist.isSamePlaylist(assumePlaylist) == false)
                    {
                        return;
                    }

                    // The service's own index is kept when the item at it is the service's current
                    // item; otherwise the current item is looked up in assumePlaylist by identity,
                    // then by uri. Example: the service's index is -1 while it still has current
                    // item X, and X sits at 5 in the new list; indexOf returns 5, which becomes
                    // current.
                    int index   = serviceplaylist.getCurrentIndex();
                    if (index == -1 || AudioItem.areSame(serviceplaylist.getItem(index),
                            audioService.getCurrentItem()) == false)
                    {
                        AudioItem audioServiceItem  = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            index   = assumePlaylist.indexOf(audioServiceItem);
                            if (index == -1)
                            {
                                index   = assumePlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else
                        {
                            index   = -1;
                        }
                    }

                    // An index outside the new list, including -1, leaves its current index
                    // unchanged.
                    if (assumePlaylist.isValidIndex(index))
                    {
                        assumePlaylist.setCurrentIndex(index);
                    }
                }

                assumePlaylist.playbackState   = audioService.getState();
            }
            audioService.setPlaylist(assumePlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Displays the pause button or play button depending on the playing state.
     * @param isPlaying Is the player state Playing or not.
     */
    private void setPlayingState(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // the play button shows.
        boolean showPause   = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon with the full tint; SEQUENTIAL and any other mode reset the
     * shuffle icon with the dimmed tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton button  = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon, both
     * ending with the full tint; OFF and other modes show the plain icon dimmed.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView button  = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color   = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

                    button.setColorFilter(color);

                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Displays the message in a Toast Window. An earlier Toast is reused.
     * @param message The message to display.
     */
    private void showToast(String message)
    {
        // Empty or null messages are ignored. The one toast is reused, so quick shuffle or repeat
        // taps replace its text instead of queueing several toasts.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast  = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);

                this.toast.show();
            }
        }
    }

    /**
     * Sets the text in the Total Time TextView. If the TextView is NULL in the member variable
     * this method attempts to assign it from the current View Hierarchy.
     * @param time The text to display.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView   = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the text in the Current Time TextView. If the TextView is NULL in the member variable
     * this method attempts to assign it from the current View Hierarchy.
     * @param time The text to display.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText too, which other code compares against no_track and which is
     * saved across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText  = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinking of the current time label and makes it visible.
     */
    private void startTimeBlink()
    {
        // Acts only once currentTimeView has been looked up; the label is made visible again
        // because a blink tick may have hidden it.
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles audio service broadcasts, ignoring every one while the service holds a different
     * playlist or either side is null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrent   = isPlayingCurrentPlaylist();
            if (isCurrent == false)
            {
                // Do nothing if the playing playlist is not the current playlist.
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws NullPointerException when the state extra is absent and
                // IllegalArgumentException for an unknown name.
                String stateName    = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                PlaybackState state   = PlaybackState.valueOf(stateName);
                // Playing redraws everything and stops the blink; Paused shows play and starts
                // blinking; Preparing shows the new title with zeroed progress; Stopped zeroes
                // progress and clears the title unless it already reads no_track.
                switch (state)
                {
                    case Playing:
                    {
                        refreshPlaybackState();

                        setPlayingState(true);
                        startTimeBlink();

                        break;
                    }
                    case Paused:
                    {
                        setPlayingState(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayingState(true);
                        startTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingState(false);
                        startTimeBlink();
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // update the recyclerview row.
                RecyclerView.Adapter adapter    = recyclerView.getAdapter();
                // Rows are redrawn after every state change.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // An absent position extra reads as 0.
                    int seekPosition    = intent.getIntExtra(
                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText  = intent.getStringExtra(
                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a non-empty text arriving while stopped gives an
                // empty title unless the title already reads no_track. Example: stopped with title
                // T and new text U leaves an empty title.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        PlaybackState playbackState   = audioService.getState();
                        if (playbackState == PlaybackState.Stopped)
                        {
                            if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false)
                            {
                                newText   = "";
                            }
                        }
                    }
                }

                setTrackTitle(newText);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title; a null message is ignored.
                String message    = intent.getStringExtra(
                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, sync it to the service, redraw list and indicators and hand it to the service
     * when it was current; LOADED also saves it and refreshes the controls, EXPANDED ends the
     * refresh progress. NOT_LOADED falls back to expansion, and among the error statuses only
     * ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist loaded     = null;
                Playlist current    = null;
                boolean isCurrent   = true;
                if (audioService != null)
                {
                    current = audioService.getPlaylist();
                }

                // isCurrent is decided before playlist is replaced: false with no service or when
                // the service holds a different playlist, true when it holds this one or none.
                if (audioService == null || (current != null && current.isSamePlaylist(playlist) == false))
                {
                    isCurrent   = false;
                }

                RepeatMode repeatMode   = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                loaded  = Audio39315_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist    = loaded;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist is sent back to the manager to save under the same
                    // filename.
                    savePlaylist();
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                    refreshPlaybackState();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist loaded     = null;
                Playlist current    = null;
                boolean isCurrent   = true;
                if (audioService != null)
                {
                    current = audioService.getPlaylist();
                }

                if (audioService == null || (current != null && current.isSamePlaylist(playlist) == false))
                {
                    isCurrent   = false;
                }

                RepeatMode repeatMode   = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                loaded  = Audio39315_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist    = loaded;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }


                // Runs even when the manager returned no playlist, so the refresh progress ends
                // with every EXPANDED broadcast.
                stopRefreshing();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39315.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName   = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status   = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshing();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * what the service is playing, off the main thread, and returns whether any record changed.
     * The activity field must be set before execute because doInBackground dereferences it. The
     * loops stop early once cancelled, as onStop does.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio39315     activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean updated = false;

            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // With caching disabled each file counts as absent, so cached flags are cleared
                // and DOWNLOADED records drop to NONE.
                boolean allowed     = CacheSettings.isCacheEnabled();
                boolean cleanup     = CacheSettings.isAutoDownloadEnabled();

                int total   = 0;

                if (this.activity.audioService != null)
                {
                    boolean isplaying  = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    // When the service plays another playlist the comparison item is
                    // AudioItem.empty(), and with isplaying false every PLAYING or STREAMING
                    // record is set to STOPPED whatever the comparison gives.
                    AudioItem current   = isplaying ? this.activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    total               = this.activity.playlist.size();
                    for (int i = 0; i < total && isCancelled() == false; i++)
                    {
                        AudioItem item  = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri    = item.uri;

                            boolean equals  = item.isSameAs(current);

                            if (this.activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getCacheItem(uri);

                                // Example: a record flagged cached whose file is gone has its flag
                                // cleared; a DOWNLOADED record gets the flag set if its file
                                // exists and drops to NONE if not, and counts as a change either
                                // way.
                                if (cacheItem.cached == true)
                                {
                                    // Make sure the cached file is still present.
                                    boolean exists  = allowed && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists == false)
                                    {
                                        this.activity.cacheService.setFlag(uri, false);
                                        updated   = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // Make sure the downloaded file is still present.
                                    boolean exists  = allowed && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists)
                                    {
                                        this.activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    updated   = true;
                                }

                                CacheState cacheState   = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live are downloaded now.
                                if (cleanup == true &&
                                        cacheState == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false)
                                    {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING)
                                {
                                    if (isplaying == false || equals == false)
                                    {
                                        // Not the playing track any more.
                                        this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        updated   = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service changes nothing here.
                            if (isplaying && equals)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    updated   = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    updated   = true;
                                }
                            }
                        }
                    }
                }
                else // audio service = null
                {
                    // Without the service only the file checks run; playback states are left
                    // alone.
                    total   = this.activity.playlist.size();
                    for (int i = 0; i < total && isCancelled() == false; i++)
                    {
                        AudioItem item  = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri    = item.uri;

                            if (this.activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached == true)
                                {
                                    // Make sure the cached file is still present.
                                    boolean exists  = allowed && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists == false)
                                    {
                                        this.activity.cacheService.setFlag(uri, false);
                                        updated   = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean exists  = allowed && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists)
                                    {
                                        this.activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    updated   = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (isCancelled() == false && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter    = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
