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
 * Listens for clicks on its own control buttons, and also serves as the PlaylistAdapter's
 * item-click and context-menu listener, so taps and long presses on rows come back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio39295 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isHelperEnabled asks it whether the helper is
     * enabled for the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour of the controls bar, set only when applyColors receives a primary dark
     * colour other than -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder when the connection is made and cleared only in onDestroy, so it can
     * outlive an unbind in onStop; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service; several context menu actions fall back to starting the service with an
     * intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState to fill in the fields and read the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved only while the dialog is showing and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by showTrackInfo or by the metadata callback and kept in
     * instance state, so dialog 2 can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) reads it
     * to choose the loader, and it is cleared when the load finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info loader, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackFile compares item URIs with this value; when a live stream's URI equals it, no
     * stream info is fetched. It is volatile so a value written on another thread is seen here.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; this decides whether onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist that becomes ready starts playing track 0 if the service is
     * free to play it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; it is null when the menu was built
     * without the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when this is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may become the same instance the service holds, because
     * onServiceConnected adopts the service's copy.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * List index passed to ListNames.getName to make the share text when no track text is
     * available.
     */
    int currentIndex = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingTrack remember a set-sound
     * request while the permission dialogs are open; -1 means nothing is pending. pendingType is
     * also used as the permission request code.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick repeated messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Placeholder tint used until applyThemeColors sets the theme colours.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * serviceBound and bindPending together keep onStart from binding again while a bind is
     * already connected or still in progress.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The ringtone, notification and alarm context menu entries appear only when their flag is
     * true; with these defaults only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * Blink phase of the current-time text; each tick of the blink timer flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity; task callbacks post dialog and UI work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on the first creation; -1 means
     * none, and it is reset to -1 once used so a reconnect does not play it again.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind made in onStart or playTrack completes, and reconciles this screen's
        // playlist with the one the service already holds.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef;
            // later steps check the result for null.
            Audio39295.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio39295.this.serviceBound = true;
            // Shows the service's current progress and title as soon as the service is known.
            Audio39295.this.updateControls();
            Audio39295.isDebugEnabled();
            // When the service is paused on this very playlist, the current time starts blinking
            // to show the paused state.
            if (Audio39295.this.audioService != null && Audio39295.this.isPlayingPlaylist()
                    && Audio39295.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio39295.this.startBlink();
            }
            // A non-empty service playlist that is the same as ours replaces ours, so both share
            // index and state; an empty or missing one is given ours instead. A non-empty playlist
            // that is a different list is left untouched.
            if (Audio39295.this.currentPlaylist != null && Audio39295.this.audioService != null) {
                Playlist playlist = Audio39295.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio39295.this.currentPlaylist.isSamePlaylist(playlist)) {
                        // Use the playlist the service is already playing
                        Audio39295.this.currentPlaylist = playlist;
                        Audio39295.this.audioService.retryCount = 0;
                        // isAutoCacheEnabled returns false, so auto resume is turned off here.
                        Audio39295.this.audioService.setAutoResume(Audio39295.isAutoCacheEnabled());
                        Audio39295.isAutoCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio39295.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it receives ours with a fresh retry
                    // count.
                    Audio39295.this.audioService.setPlaylist(Audio39295.this.currentPlaylist);
                    Audio39295.this.audioService.retryCount = 0;
                    Audio39295.this.audioService.setAutoResume(Audio39295.isAutoCacheEnabled());
                }
                Audio39295.isAutoCacheEnabled();
                // An explicit autoplay index wins over autoPlayPending. For example, a launch with
                // AutoPlayTrack 3 plays track 3 once, and both markers are then cleared.
                if (Audio39295.this.autoPlayTrack >= 0) {
                    Audio39295.this.playTrack(Audio39295.this.autoPlayTrack);
                    Audio39295.this.autoPlayTrack = -1;
                    Audio39295.this.autoPlayPending = false;
                } else if (Audio39295.this.autoPlayPending) {
                    Audio39295.this.playTrack(0);
                    Audio39295.this.autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are refreshed from the stored modes after any playlist
            // change.
            Audio39295.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            Audio39295.this.serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection.
            Audio39295.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio39295.this.cacheServiceBound = true;
            // The cache service is switched to the shared "audio_cache.dat" file before the
            // activity-specific "Audio39295_cache.dat" is merged into it and deleted.
            Audio39295.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39295.this.audioCacheService.mergeAndDelete("Audio39295_cache.dat");
            Audio39295.isAutoCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio39295.this.cacheServiceBound = false;
            // Clears the metadata loader together with the bound flag.
            Audio39295.this.metadataLoader = null;
            Audio39295.isAutoCacheEnabled();
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The current-time view is looked up lazily by setTimeCurrent, so a tick before that
            // lookup does nothing.
            if (Audio39295.this.timeCurrentView != null) {
                if (Audio39295.this.blinkOn) {
                    Audio39295.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio39295.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes successive ticks alternate between visible and
                // invisible.
                Audio39295.this.blinkOn = !Audio39295.this.blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service or seek bar, so it stops rescheduling itself once the
            // bar is cleared in onStop.
            if (Audio39295.this.audioService != null) {
                if (Audio39295.this.seekBar != null) {
                    int position = Audio39295.this.audioService.getPosition();
                    // getPosition returns -1 when no position is known; the text then shows "0:00"
                    // instead of formatting -1.
                    if (position != -1) {
                        Audio39295.this.seekBar.setProgress(position);
                        Audio39295.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio39295.this.seekBar.setProgress(position);
                        Audio39295.this.setTimeCurrent("0:00");
                    }
                    // Reposts itself one second later only while the service is playing; after a
                    // pause or stop, updateControls must post it again.
                    if (Audio39295.this.audioService.isPlaying()) {
                        Audio39295.this.seekBar.postDelayed(Audio39295.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                Audio39295.isDebugEnabled();
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared helper with the key "none".
        return Audio39295.activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39295_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager are set up before any playlist code runs, because
     * updateAdapter and playTrack read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize Toolbar
        setActivityTitle(R.string.Audio39295_activity_title);

        // The controls stub is inflated into the music_controls layout. With inflated id NO_ID the
        // inflated view keeps its own id, which applyColors later finds as a LinearLayout; a
        // failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached, and each found button routes its clicks to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Find the RecyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Becomes true when a track info load was running at save time; that forces a fresh
        // playlist load (max age 0) below.
        boolean trackInfoRestored = false;
        // Restores the track info, refresh state and status text saved by onSaveInstanceState; any
        // missing key yields null, false or 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on the first creation, so a rotation does not repeat the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit autoPlayTrack index can trigger autoplay at this point.
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // delivers the playlist. Expandability is worked out again only on a first creation, and
        // refresh progress starts only while an expand is running.
        if (Audio39295_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39295_track_types, R.array.Audio39295_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio39295_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            // Expandable playlists are loaded from the saved JSON file. The allowed age is 0 while
            // track info is showing or was restored and 86400000 ms (24 hours) otherwise, and the
            // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39295_track_types, R.array.Audio39295_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = (this.showingTrackInfo || trackInfoRestored) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored shuffle and repeat modes, then handed straight to the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39295/playlist_341749_214224_39295";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio39295_track_files,
                        R.array.Audio39295_track_titles, R.array.Audio39295_track_descriptions,
                        R.array.Audio39295_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.currentPlaylist = trackBuilder.build();
                this.updateAdapter();
            }
        }

        // Allow hardware volume controls to work
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the LinearLayout for ad banners
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The default display can be missing, in which case displayRotation stays -1.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // colors
        applyThemeColors(-1);
    }

    /**
     * A primaryColor of -1 means the accent is taken from the toolbar theme's primary colour; any
     * other value is used as is. The dim colour is the theme's secondary colour with the accent as
     * its fallback, or the accent itself without a toolbar theme. Playback controls and times get
     * the accent, while shuffle and repeat get the dim colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.accentColor = primaryColor;
        }
        // dimColor starts equal to the accent, so without a toolbar theme both tints match.
        this.dimColor = this.accentColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.accentColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.accentColor);
    }

    /**
     * Called with -1 for any colour that should not change: -1 as primaryDarkColor leaves the
     * controls background alone, and -1 as primaryColor makes applyThemeColors use the theme.
     */
    @Override
    protected final void applyColors(int primaryDarkColor, int primaryColor) {
        // Update the play/pause/shuffle/repeat buttons background color
        if (primaryDarkColor != -1) {
            // Stored so the controls bar background can be painted with it.
            this.controlsColor = primaryDarkColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyThemeColors(primaryColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds with a START action and player type 0. BIND_AUTO_CREATE creates the service if it is
     * not running, and bindPending blocks a second bind until onServiceConnected or onStop settles
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent bIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            bIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            this.bindService(bIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers each receiver once with the local broadcast
        // manager.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Updates the controls from whatever service reference is held; without one, they show the
        // no-track state.
        this.updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status starts a new expand, and a SAVED
        // status reloads the file with a 86400000 ms limit; other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39295_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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
        super.onPause();
        // The scroll position and playback state are written on every pause, so updateAdapter can
        // restore the list position later.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Get the LinearLayout for ad banners
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when leaving the activity.
     */
    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, so two writes do
        // not overlap. It then cancels the cache task, unbinds, unregisters all three receivers
        // and stops the refresh progress.
        super.onStop();
        if (this.playlistExpandable && !Audio39295_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Resets bindPending too, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next updateControls and setTrackTitle look them up
        // again; a null title view also lets updateControls overwrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the blink timer stopped so neither touches this
        // activity's views after it is destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves what onCreate restores. The scroll offset is written only while the dialog is
        // showing and its view exists; otherwise the key is absent and onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);
        // Getting track info
        if (this.gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        // Track info
        savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Refresh button
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // Status text
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts an EXPAND request. The manager gets an empty playlist shell with path, modes and
        // owner through the static setCurrentPlaylist before the service starts, along with the
        // resource array ids and the file name; SAVE_AFTER_EXPANDING makes it save the result.
        // Completion arrives as PLAYLIST_EXPANDED or ERROR.
        Intent playlistIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39295_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39295/playlist_341749_214224_39295";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio39295_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39295_track_files);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39295_track_titles);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39295_track_descriptions);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39295_track_types);
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39295_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);

        // Refresh progress shows until the expand result or an ERROR_EXPANDING broadcast arrives,
        // or onStop runs.
        this.startRefreshing();
    }

    private void updateAdapter() {
        // Creates the adapter the first time and swaps the playlist in later, then restores the
        // scroll position saved under "listIndex". After that, it plays any pending autoplay
        // request if the service is free.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist,
                    R.layout.audio_list_row_audio39295));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.currentPlaylist);
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(firstVisible);
        }

        if (this.currentPlaylist != null && this.audioService != null) {
            // An explicit index plays only if the service is stopped, or paused on a different
            // playlist, so a paused session of this same list is never restarted. For example,
            // service paused on this list with autoPlayTrack 2 plays nothing and clears the
            // request.
            if (this.autoPlayTrack >= 0) {
                boolean same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no request pending, it returns before touching autoPlayPending.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch, so a pending request is consumed even when nothing was
            // played.
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int which) {
        // Negative positions from the adapter are ignored; each valid tap plays the track and logs
        // a "Play" event.
        if (which < 0) {
            return;
        }
        this.playTrack(which);
        // Log event
        Audio39295.eventName();
        this.getString(R.string.Audio39295_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39295");
    }

    private void playTrack(int which) {
        // The playlist index is set before the item is checked, so an invalid position still moves
        // the index. A missing adapter or item stops here without contacting the service.
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(which);
        if (item == null) return;

        if (this.audioService != null) {
            // The service gets this playlist with auto resume off, and the play action is sent
            // with startService so playback outlives the binding. Without a connected service
            // nothing is sent.
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", which);
            this.startService(startIntent);
            // Clearing the title view lets the next updateControls replace the title with the new
            // track's text.
            this.trackTitleView = null;
            // While not bound, it binds with the same intent; otherwise it refreshes the controls
            // at once.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file, separate from the
        // per-activity file used by saveListState and updateAdapter.
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applies the mode to the service and the playlist, updates the icon and stores the enum
        // name under REPEAT_MODE with a synchronous commit. A toast appears only for a non-empty
        // message, and the menu paths pass null.
        if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
        if (this.currentPlaylist != null) this.currentPlaylist.repeatMode = repeatMode;

        this.updateRepeatIcon(repeatMode);

        // Store the setting in shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a message
        if (msg != null && msg.length() > 0) this.showToast(msg);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Choosing SHUFFLE always reshuffles this screen's playlist; choosing SEQUENTIAL only sets
        // the mode and does not restore any order here.
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) this.currentPlaylist.shuffle();
        }
        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Reshuffle the service playlist unless it already has our order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when its order differs from ours, so a
                // shared instance is not shuffled a second time.
                boolean playlistsMatch = (this.currentPlaylist != null ? servicePlaylist.hasSameOrder(this.currentPlaylist) : false);
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        // Store the setting in shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a message
        if (msg != null && msg.length() > 0) this.showToast(msg);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first with OFF as the default, so the playlist and service fallbacks
        // are reached only when the preference object is null. A stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;

        // Get from shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // Get from playlist or service
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Works like getRepeatMode: preferences with SEQUENTIAL as the default, then the playlist,
        // the service, and finally SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = null;

        // Get from shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Get from playlist or service
        if (playlistMode == null) {
            if (this.currentPlaylist != null) {
                playlistMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // playlist's playback state and current index. These go into the per-activity preferences
        // that updateAdapter reads.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    // Save all settings
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar with its icon when showShare is set, and
        // removed otherwise.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShare) {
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
        // The refresh item is kept only when needRefreshAction is set; progress requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) this.startRefreshing();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu creation ends in the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries always match the stored
        // modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resId;
                // Maps the repeat mode to its submenu entry; for example, a stored ONE_TRACK
                // checks repeat_mode_single, and any other value checks repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; paths that set it false fall through to the base class.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll position first, because updateAdapter restores it once the
                // expanded playlist arrives; the refresh is logged twice, with and without the
                // activity label.
                saveListState();
                this.expandPlaylist();

                // Log Refresh event
                Audio39295.eventName();
                this.getString(R.string.Audio39295_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39295");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists; otherwise the base class gets
                // the item.
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text comes from the service when it has a track: "listening to" the title
                // unless it is the no_track text, plus the URI for remote items. Otherwise it
                // comes from the playlist's current item, and an empty result falls back to the
                // list name.
                String trackUrl = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        trackUrl = this.getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (trackUrl.length() > 0) trackUrl += " ";
                        trackUrl += serviceItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    trackUrl = this.getShareText(this.currentPlaylist.getCurrentItem());
                }

                if (trackUrl.length() == 0) {
                    // If no track, use the list name
                    trackUrl = this.getString(R.string.listening_to, ListNames.getName(this, this.currentIndex));
                }

                // Prepare the Share Intent
                Intent shareFeed = new Intent(Intent.ACTION_SEND);
                shareFeed.setType("text/plain");
                shareFeed.putExtra(Intent.EXTRA_TEXT, trackUrl);
                this.startActivity(shareFeed);

                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries change the mode but still pass the item on to the base
                // class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop the service
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is connected, a playlist is loaded and the service plays that
        // same playlist. Controls use it to decide whether the service's state belongs to this
        // screen.
        return this.audioService != null
                && this.currentPlaylist != null
                && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Called when the context menu for a list item is being built.
     *
     * @param menu     The context menu that is being built
     * @param position The position of the item in the playlist
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Does nothing for a missing playlist or invalid position. Each entry's group id encodes
        // its action and its item id carries the playlist position, which onContextItemSelected
        // reads back.
        if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(position)) return;

        // The group id identifies the action
        int category;

        AudioItem item = this.currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            category = 6;
            // Group 6 opens track info, and appears only when the item exists.
            menu.add(category, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Group 1 (ringtone) also needs telephony; groups 2, 3 and 4 depend only on their flags.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            category = 1;
            menu.add(category, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            category = 2;
            menu.add(category, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            category = 3;
            menu.add(category, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            category = 4;
            menu.add(category, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position. -1 goes to the base class, and so does any unknown
        // group; every handled group returns true, even when its feature flag is off.
        int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as default ringtone
                    if (this.ringtoneEnabled) {
                        // Setting a system sound needs the write-settings grant first, then
                        // requestWriteSettings or setSoundWithPermission continues toward the
                        // storage permission step.
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, track);
                        } else {
                            this.requestWriteSettings(1, track);
                        }
                    }
                    break;
                case 2:
                    // Set as default notification sound
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, track);
                        } else {
                            this.requestWriteSettings(2, track);
                        }
                    }
                    break;
                case 3:
                    // Set as default alarm sound
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, track);
                        } else {
                            this.requestWriteSettings(3, track);
                        }
                    }
                    break;
                case 4:
                    // Share this
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        // Builds a share for the tapped row. A missing item or playlist shows an
                        // error toast instead, and the chooser starts only when an intent was
                        // built.
                        if (this.currentPlaylist != null) {
                            AudioItem trackItem = this.currentPlaylist.getItem(track);
                            if (trackItem != null) {
                                String trackUrl = this.getShareText(trackItem);
                                if (trackUrl.length() == 0) {
                                    // If no track, use the list name
                                    trackUrl = this.getString(R.string.listening_to, ListNames.getName(this, this.currentIndex));
                                }

                                // Prepare the Share Intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackUrl);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) this.startActivity(shareIntent);
                    }
                    break;
                case 6:
                    // Track Info
                    if (this.currentPlaylist != null) {
                        AudioItem trackItem = this.currentPlaylist.getItem(track);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // showDialog(3) leads to onPrepareDialog(3), which starts the
                            // background load for gettingTrackInfo.
                            this.gettingTrackInfo = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(track);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two request codes from IdGenerator keep the playlist-reload and
                            // autoplay PendingIntents apart, so they are not merged into one. The
                            // autoplay intent carries track index, player type, playlist id,
                            // manager prefix and title, so the cache service can start playback
                            // after the download.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.currentPlaylist;
                            String title = audioItem.title;
                            Intent audioServiceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", track);
                            audioServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            audioServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39295_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }

                            // The playlist is reloaded before the track is played
                            Intent playlistLoad = Audio39295_PlaylistManager.createLoadIntent(this, "Audio39295_playlist.json");
                            audioServiceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoad, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                            if (autoplayIntent != null) {
                                // Start playing when the download completes
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    // Start the service without binding to it
                                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                // Log event
                                Audio39295.eventName();
                                this.getString(R.string.Audio39295_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39295");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download, with autoplay false on the intent fallback.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                // Start the service without binding to it
                                Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel
                    if (this.currentPlaylist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(track);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(track);
                    // Log event
                    Audio39295.eventName();
                    this.getString(R.string.Audio39295_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39295");
                    break;
                case 15:
                    this.playTrack(track);
                    // Log event
                    Audio39295.eventName();
                    this.getString(R.string.Audio39295_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39295");
                    break;
                case 16:
                    // Pause
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isPlayingTrack = same && this.currentPlaylist.isCurrentIndex(track);
                        if (isPlayingTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isPlayingTrack = same && this.currentPlaylist.isCurrentIndex(track);
                        if (isPlayingTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Reset the playback position
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isPlayingTrack = same && this.currentPlaylist.isCurrentIndex(track);
                        boolean changed = false;
                        if (isPlayingTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.currentPlaylist.getUri(track), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.currentPlaylist.getUri(track), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete
                    if (this.currentPlaylist != null) {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is not bound.
                        AudioItem audioItem = this.currentPlaylist.getItem(track);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Start the service without binding to it
                                Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void setSoundWithPermission(int type, int track) {
        // The request is stored first, because the permission and dialog callbacks finish it
        // later. WRITE_EXTERNAL_STORAGE must be granted; otherwise the app either explains and
        // asks, or asks at once, using the sound type (1 to 3) as the request code.
        this.pendingType = type;
        this.pendingTrack = track;
        boolean permitted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permitted) {
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldRequest) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes - request the permission
                                ActivityCompat.requestPermissions(Audio39295.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio39295.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // maybe later
                            default:
                                Audio39295.this.pendingType = -1;
                                Audio39295.this.pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // maybe later
                        Audio39295.this.pendingType = -1;
                        Audio39295.this.pendingTrack = -1;
                    }
                };
                this.showConfirmDialog(this.getString(
                        R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted, so the sound is set now; types other than 1, 2 and 3
            // do nothing, and the pending request is cleared afterwards.
            switch (type) {
                case 1:
                    this.setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id; dismissing
        // the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match the sound types used by setSoundWithPermission. A cancelled
        // request yields empty results and sets nothing, and the pending request is cleared for
        // every code, including those passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    private void requestWriteSettings(int type, int track) {
        // The request stays pending while the system screen is open. OK opens the write-settings
        // page for this package with request code 50, which onActivityResult handles; the negative
        // button and cancel clear the request.
        this.pendingType = type;
        this.pendingTrack = track;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        Audio39295.this.startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // maybe later
                    default:
                        Audio39295.this.pendingType = -1;
                        Audio39295.this.pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // maybe later
                Audio39295.this.pendingType = -1;
                Audio39295.this.pendingTrack = -1;
            }
        };
        this.showConfirmDialog(this.getString(
                R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        // May be called from a task callback, so the fields are cleared at once and the dialog
        // work is posted to the main-thread handler.
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        Handler handler = this.handler;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                Audio39295.this.removeDialog(3);
                // Only info other than the object returned by ShoutcastInfo.empty() is shown. A
                // non-empty song title is appended after two line separators, for example title
                // "A" and song "B" give A, separator, separator, B. The status block lists online
                // state, listeners, peak, maximum and bitrate, one per line.
                if (si != null && si != ShoutcastInfo.empty()) {
                    String CRLF = System.getProperty("line.separator");
                    if (si.getSongTitle().length() > 0) {
                        Audio39295.this.trackInfoTitle = item.title + CRLF + CRLF + si.getSongTitle();
                    } else {
                        Audio39295.this.trackInfoTitle = item.title;
                    }
                    // Server status
                    Audio39295.this.trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + CRLF
                            + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + CRLF
                            + getString(R.string.metadata_peak_listeners, si.peakListeners) + CRLF
                            + getString(R.string.metadata_max_listeners, si.maxListeners) + CRLF
                            + getString(R.string.metadata_bitrate, si.bitrate);
                } else {
                    Audio39295.this.trackInfoTitle = item.title;
                    Audio39295.this.trackInfoShoutcast = "";
                }
                // Stream info has no artist, album or year, so those sections are hidden by
                // onPrepareDialog.
                Audio39295.this.trackInfoArtist = "";
                Audio39295.this.trackInfoAlbum = "";
                Audio39295.this.trackInfoYear = "";
                Audio39295.this.trackInfoDescription = item.description;
                Audio39295.this.trackInfoScrollY = 0;
                Audio39295.this.showingTrackInfo = true;
                Audio39295.this.showDialog(2);
                // Records whether the URI differed from lastBad7Html, as the analytics label.
                if (Audio39295.this.isNewTrackFile(item.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    private boolean isNewTrackFile(String filename) {
        boolean isNew = false;
        // A null lastBad7Html makes every non-null name count as new; a null name never counts.
        if (filename != null && !filename.equals(this.lastBad7Html)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Creates the managed dialogs: 2 shows the track info, 3 shows progress
     * while the track info is loaded.
     *
     * @param id The id of the dialog.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field so onPrepareDialog can fill it.
                // Both OK and cancel clear showingTrackInfo, so later saves stop recording the
                // scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   Audio39295.this.showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   Audio39295.this.showingTrackInfo = false;
                               }
                           }
                        )
                        .create();
                break;
            case 3:
                // An indeterminate progress dialog. Cancelling it stops the running task, clears
                // the pending item and removes the dialog so it is rebuilt the next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio39295.this.trackInfoTask != null) {
                            Audio39295.this.trackInfoTask.cancel(true);
                            Audio39295.this.trackInfoTask = null;
                            Audio39295.this.gettingTrackInfo = null;
                            Audio39295.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills in a managed dialog before it is shown.
     *
     * @param id     The id of the managed dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs run this before every show. Dialog 2 is filled from the trackInfo
        // fields, and dialog 3 starts the matching loader.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View artist = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only when its value is
                    // non-empty, and hides all three with GONE otherwise; album, year, stream
                    // status and description follow the same rule.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artist != null) artist.setVisibility(View.VISIBLE);
                        if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist != null) artist.setVisibility(View.GONE);
                        if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Album
                    View album = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (album != null) album.setVisibility(View.VISIBLE);
                        if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album != null) album.setVisibility(View.GONE);
                        if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Year
                    View year = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (year != null) year.setVisibility(View.VISIBLE);
                        if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year != null) year.setVisibility(View.GONE);
                        if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Shoutcast
                    View shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcast != null) shoutcast.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                        if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    // Description
                    View description = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (description != null) description.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out, when
                                // the saved offset fits inside the scroll range.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio39295.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description != null) description.setVisibility(View.GONE);
                        if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader by item type: stream info for live streams, asset metadata
            // for bundled files, and file metadata otherwise. Each result comes back through a
            // callback that removes this dialog and shows dialog 2.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Stream
                    if (this.isNewTrackFile(item.uri)) {
                        this.gettingTrackInfo = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo si) {
                                Audio39295.this.showTrackInfo(item, si);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio39295$16(this, item));
                        // Stored before it runs so cancelling the progress dialog can stop it.
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                MetadataListener callback = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata) {
                        Audio39295.this.trackInfoTask = null;
                        Audio39295.this.gettingTrackInfo = null;
                        if (Audio39295.this.handler != null) Audio39295.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio39295.this.removeDialog(3);
                                Audio39295.this.trackInfoTitle = item.title;
                                Audio39295.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                Audio39295.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                Audio39295.this.trackInfoYear = metadata != null ? metadata.year : "";
                                Audio39295.this.trackInfoShoutcast = "";
                                Audio39295.this.trackInfoDescription = item.description;
                                Audio39295.this.trackInfoScrollY = 0;
                                Audio39295.this.showingTrackInfo = true;
                                Audio39295.this.showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String nextFile = item.uri;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        // Asset path: a non-empty playlist folder is prefixed, for example folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; with no folder the uri is
                        // used as is.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + nextFile : nextFile;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio39295.this.removeDialog(3);
                                    Toast.makeText(Audio39295.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-stream items are read as files from their URI.
                FileInfoTask fileInfoTask = new FileInfoTask(callback);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No item was recorded, so the progress dialog is removed with an error toast and the
            // failure is logged.
            if (this.handler != null) this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio39295.this.removeDialog(3);
                    Toast.makeText(Audio39295.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            });
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If the grant now
        // exists and a request is pending, it continues to the storage permission step; otherwise
        // the request is dropped. The base class always receives the result too.
        if (requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if (canWrite) {
                if (this.pendingType != -1 && this.pendingTrack != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(final int track, int soundType) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and telephony for ringtones; each failure shows a toast. On success
        // SetRingtoneService receives the item, folder and sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(track)) item = this.currentPlaylist.getItem(track);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live stream as default
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                                this.currentPlaylist.folder);
                        srIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        this.startService(srIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(int soundType) {
        // Accepts only the three RingtoneManager types used here; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private String getShareText(AudioItem trackItem) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, for example T
        // with album A and year Y gives "T (A, Y)", and only year Y gives "T (Y)". Remote items
        // get " " and the URI appended, an empty title falls back to the URI, and the result is
        // wrapped in the listening_to format.
        String trackUrl = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        // Use album name
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) title += ", " + year;
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (trackItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += trackItem.uri;
                }
                trackUrl = title;
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) trackUrl = trackItem.uri;
            }
        }
        trackUrl = this.getString(R.string.listening_to, trackUrl);
        return trackUrl;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Play, pause and stop go to the service as start intents and do nothing without a
        // service. Previous and next go to the service only when it plays this playlist; otherwise
        // they move the local playlist index and redraw the list.
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                // Request to play the track
                if (this.audioService != null) {
                    // Play sends the playlist's current index, or 0 without a playlist; unlike
                    // playTrack it does not change auto resume.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.retryCount = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                            this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);

                    // Log event
                    Audio39295.eventName();
                    this.getString(R.string.Audio39295_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39295");
                }
            } else if (resId == R.id.pause) {
                // Request to pause the track
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (resId == R.id.stop) {
                // Request to stop the track
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (resId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    // Request to jump to previous item
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    // Request to jump to next item
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else {
                    if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts the progress indicator on the refresh menu item, or remembers to
     * start it once the menu item exists.
     */
    private void startRefreshing() {
        if (this.refreshItem != null) {
            // Expanding the action view shows the progress indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        // No menu item yet, so onCreateOptionsMenu starts the progress once the item exists.
        this.startProgressWhenReady = true;
    }

    /**
     * Stops the progress indicator on the refresh menu item.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Also drops any queued request, so a later menu rebuild does not restart the progress.
        this.startProgressWhenReady = false;
    }

    private void updateControls() {
        // The seek bar is looked up again on each call because onStop clears it. Controls are live
        // only when the service plays this playlist; otherwise they show the no-track state, stop
        // blinking and redraw the list.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced by the service's text only when the view is not
                    // cached, no text is set or the text is the no_track string, so an error
                    // message set meanwhile survives.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // -1 from the service means unknown, shown as "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the once-a-second seek updater only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this screen's playlist; the
                        // time text follows the drag either way.
                        if (fromUser && Audio39295.this.audioService != null) {
                            if (Audio39295.this.isPlayingPlaylist()) {
                                Audio39295.this.audioService.seekTo(progress);
                            }
                            Audio39295.this.setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds;
        // the answer comes back as a broadcast.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.action.LOAD",
                null, this, Audio39295_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39295_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.action.SAVE",
                null, this, Audio39295_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39295_playlist.json");
        // The playlist is handed over through the static holder before the SAVE request starts,
        // because the manager reads it from there.
        Audio39295_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while playing this screen's playlist, and exactly one of
        // play and pause is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and uses the accent tint; other modes reset the
            // drawable and use the dim tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the normal one, both with the
            // accent tint; OFF and anything else use the dim tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored; a single Toast instance is reused by changing its
        // text.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void setTimeTotal(String text) {
        // Looks up the view once, then reuses it.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so saved state and the no_track
        // comparisons see the latest value.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void resetBlink() {
        // Stops the timer and makes the time visible, so it is not left hidden halfway through a
        // blink; without the view nothing changes.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise true when the
        // service's path for the name exists.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The time text resets even when there is no seek bar.
        setTimeCurrent("0:00");
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    // Makes the playlist match the one the service is playing and hands it to the service
    private void syncServicePlaylist(Playlist playlist) {
        // If the service's playlist does not match ours, it is replaced only when it is the same
        // playlist; otherwise this returns without handing anything over. For the same playlist,
        // the service's current item is located in the new playlist, first by item and then by
        // URI, and the playback state is copied.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is the one the
                    // service reports playing. For example, the service at index 4 playing X, with
                    // X at index 6 in the new list, sets index 6.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            position = playlist.indexOf(serviceItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no playlist or the two matched, and the service then
            // receives the new instance.
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored preferences, not the service.
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private static boolean isControlsUpdateEnabled() {
        // These fixed flags gate features; isAutoCacheEnabled returning false means every
        // setAutoResume call that uses it passes false.
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoCacheEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        // Reported as "Audio" to the base activity.
        return "Audio";
    }

    /**
     * Empty, and the base class's version is not called, so nothing runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone service outcomes are accepted and neither changes anything.
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each playlist-manager broadcast is answered here. LOADED and EXPANDED adopt the
            // manager's playlist with the stored modes, NOT_LOADED starts an expand, and ERROR
            // stops refresh progress only for expand errors.
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before currentPlaylist is replaced: true when a service exists and holds
                // either no playlist or the same playlist as the old one. For example, a service
                // playing another list gives false, so it keeps its own.
                boolean playlistInService = !(Audio39295.this.audioService == null
                        || (Audio39295.this.audioService.getPlaylist() != null
                        && !Audio39295.this.audioService.getPlaylist().isSamePlaylist(Audio39295.this.currentPlaylist)));
                Playlist.RepeatMode repeatMode = Audio39295.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39295.this.getShuffleMode();
                Playlist playlist = Audio39295_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio39295.this.currentPlaylist = playlist;
                    Audio39295.this.currentPlaylist.repeatMode = repeatMode;
                    Audio39295.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio39295.this.syncServicePlaylist(Audio39295.this.currentPlaylist);
                    Audio39295.this.updateAdapter();
                    Audio39295.this.updateModeIcons();
                    // A freshly loaded playlist is written back at once through the manager.
                    Audio39295.this.savePlaylist();
                    if (playlistInService) {
                        Audio39295.this.audioService.setPlaylist(Audio39295.this.currentPlaylist);
                        Audio39295.this.audioService.retryCount = 0;
                    }
                    Audio39295.isControlsUpdateEnabled();
                    // Set up the player controls
                    Audio39295.this.updateControls();
                    Audio39295.isDebugEnabled();
                    // Blinks when the service is paused on this playlist, as onServiceConnected
                    // does.
                    if (Audio39295.this.audioService != null && Audio39295.this.isPlayingPlaylist()
                            && Audio39295.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio39295.this.startBlink();
                    }
                    Audio39295.isAutoCacheEnabled();
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio39295.this.expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInService = !(Audio39295.this.audioService == null
                        || (Audio39295.this.audioService.getPlaylist() != null
                        && !Audio39295.this.audioService.getPlaylist().isSamePlaylist(Audio39295.this.currentPlaylist)));
                Playlist.RepeatMode repeatMode = Audio39295.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39295.this.getShuffleMode();
                Playlist playlist = Audio39295_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio39295.this.currentPlaylist = playlist;
                    Audio39295.this.currentPlaylist.repeatMode = repeatMode;
                    Audio39295.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio39295.this.syncServicePlaylist(Audio39295.this.currentPlaylist);
                    Audio39295.this.updateAdapter();
                    Audio39295.this.updateModeIcons();
                    if (playlistInService) {
                        Audio39295.this.audioService.setPlaylist(Audio39295.this.currentPlaylist);
                        Audio39295.this.audioService.retryCount = 0;
                    }
                    Audio39295.isAutoCacheEnabled();
                }
                // Reached even when the manager returned no playlist, so the progress always
                // stops.
                Audio39295.this.stopRefreshing();
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39295.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A playlist error occurred
                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio39295.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes no change for any broadcast.
            Audio39295.isAutoCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist.
            if (!Audio39295.this.isPlayingPlaylist()) return;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button; Stopped resets the bar,
                // shows play and clears the title unless it is null or the no_track text; Playing
                // rebuilds the controls; Paused starts the blink. The list is redrawn after each
                // state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio39295.this.audioService != null) {
                            Audio39295.this.setTrackTitle(Audio39295.this.audioService.getNowPlayingText());
                        }
                        Audio39295.this.updatePlayPauseButtons(true);
                        Audio39295.this.resetBlink();
                        if (Audio39295.this.seekBar != null) Audio39295.this.seekBar.setProgress(0);
                        Audio39295.this.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        Audio39295.this.resetSeekBar();
                        Audio39295.this.updatePlayPauseButtons(false);
                        Audio39295.this.resetBlink();
                        // Don't override text set by onError
                        if (Audio39295.this.statusText != null
                                && !Audio39295.this.statusText.equals(Audio39295.this.getString(R.string.no_track))) {
                            Audio39295.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio39295.isControlsUpdateEnabled();
                        Audio39295.this.updateControls();
                        Audio39295.this.updatePlayPauseButtons(true);
                        Audio39295.this.resetBlink();
                        break;
                    case Paused:
                        Audio39295.this.updatePlayPauseButtons(false);
                        Audio39295.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio39295.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio39295.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    Audio39295.this.seekBar.setProgress(pos);
                    Audio39295.this.setTimeCurrent(TimeFormatter.format(pos));
                    return;
                }
                Audio39295.isDebugEnabled();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio39295.isNowPlayingEnabled();
                String statusText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // replaced by "" when the service has stopped and the current title is not
                // no_track.
                if (statusText != null && statusText.length() != 0) {
                    // Clear the text if the service is stopped and an error message is not shown
                    if (Audio39295.this.audioService != null
                            && Audio39295.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio39295.this.statusText != null
                            && !Audio39295.this.statusText.equals(Audio39295.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = Audio39295.this.getString(R.string.no_track);
                }
                Audio39295.this.setTrackTitle(statusText);
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // Only ERROR sets the title from its message; TRACK_CHANGED changes nothing.
                String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio39295.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache status of the playlist items up to date
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be assigned before execute, because both methods read it.
         */
        Audio39295 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only for a non-cancelled run that reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each tracked item's cache flag with the file on disk and reports whether
            // anything changed. With a connected service it also queues downloads and updates the
            // playing state.
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The storage check uses CacheSettings.isCacheEnabled and the download check uses
                // isAutoDownloadEnabled.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty().
                    AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag without storage or file is cleared; a DOWNLOADED
                                // state becomes cached when the file exists, and NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items download when allowed; items marked PLAYING or
                                // STREAMING that are not the service's current track become
                                // STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED; in any
                            // other service state it is skipped without counting as a change.
                            if (isPlayingPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cache flags are reconciled; an item with a valid
                    // cached file or a state other than DOWNLOADED is skipped unchanged.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
