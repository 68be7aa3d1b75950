/*
 * Plays one fixed list of audio tracks through a bound playback service and mirrors the service's
 * state in a seek bar, play and pause buttons, a track title and shuffle and repeat indicators.
 * When the track list is expandable, a separate playlist-manager service loads or expands the
 * list, and its local broadcasts install the result. Otherwise onCreate builds the list straight
 * from parallel resource arrays. onStart binds the playback service and registers receivers, and
 * onStop saves, unbinds and unregisters. The activity and the service share one Playlist object
 * when isSamePlaylist matches, and most controls act on the service only while isPlayingPlaylist
 * is true. Context-menu actions set ringtones behind permission prompts, share text, fill a
 * track-info dialog from background tasks, and manage cached downloads.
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
 * The activity is its own click listener, context-menu listener and item-click listener.
 * refreshPlaylistAdapter passes `this` three times to the PlaylistAdapter constructor, so row
 * clicks and long presses on the list come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio39301 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * One helper is shared by every instance because the field is static. isHelperEnabled asks it
     * whether its feature is on for this activity, using the key "none".
     */
    private static AndromoActivity.ActivityHelper sDefaultColors = new AndromoActivity.ActivityHelper();
    /**
     * Written only by applyColors, and only when it receives a background value other than -1.
     */
    private int backgroundColor;
    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. It is saved
     * in the bundle and restored in onCreate. updateControls, the Stopped branch and the
     * now-playing handler compare it with the no_track string to decide whether new text may
     * replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Binding is
     * asynchronous and the service can be unbound at any time, so nearly every use first checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when the field is null, and onStop unregisters it and nulls
     * the field, so a receiver is never registered twice.
     */
    private Audio39301.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Audio39301.SetRingtoneReceiver setRingtoneReceiver;
    private Audio39301.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task and drops the reference. When cancelled, the task's loop and its
     * onPostExecute stop touching the list.
     */
    private Audio39301.CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onPrepareDialog restores it after layout,
     * and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track-info dialog. fillTrackInfo writes them, the
     * bundle carries them across recreation, and onPrepareDialog shows them. A null or empty
     * string hides the heading, line and text of its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so a recreated activity treats the lookup as still in progress.
     * showTrackInfo, the cancel listener and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The background lookup that fills the track-info dialog. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from another thread is seen here. isNewTrackInfoUrl treats an item URI
     * equal to this value as not new. That choice decides between a stream lookup and showing
     * empty info at once, and it picks the analytics label.
     */
    volatile String lastBad7Html;
    /**
     * True when the track list must be produced by the playlist manager rather than straight from
     * resources. It decides loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available.
     * onServiceConnected and refreshPlaylistAdapter clear it after honouring it, so a later rebind
     * does not restart playback.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is found only when needRefreshAction is true and is null
     * otherwise. While it is null, a request to show progress is stored in
     * startProgressWhenActionReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable, because only
     * an expandable list can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button or a cancel clears it. It is saved
     * so the dialog contents and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. When it matches the service's list, onServiceConnected replaces
     * it with the service's own object, so the current index and playback state are shared.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    /**
     * View references are looked up lazily and cached. onStop nulls seekBar and trackTitleView so
     * they are found again after restart. playTrack also nulls trackTitleView, so updateControls
     * rewrites the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ListNames.getName when share text comes out empty. At -1 that call receives -1 as
     * its index.
     */
    int selectedIndex = -1;
    /**
     * The ringtone action waiting for a permission answer: 1 ringtone, 2 notification sound, 3
     * alarm sound. The same number is used as the permission request code. It is -1 when nothing
     * is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that goes with pendingRequestType. It is -1 when nothing is pending, and
     * onActivityResult acts only when both fields are set.
     */
    private int pendingRequestPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so rapid toggles update one message.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound is set on connect and cleared on disconnect or unbind. audioServiceBinding
     * blocks a second bindService while one is in flight.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds. They also gate
     * the handling in onContextItemSelected, so a disabled action does nothing even if its menu id
     * arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread. showTrackInfo and the
     * track-info error paths post through it so dialog work runs on the UI thread even when called
     * from a task.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means no track should start automatically.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. It is bound in onStart and in playTrack and unbound in
     * onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. The cast assumes the service
            // bound here is an AudioService.
            Audio39301.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio39301.this.audioServiceBound = true;
            Audio39301.this.updateControls();
            // If the service is paused on this same playlist, the time label starts blinking right
            // away to show the paused state after a rebind.
            if (Audio39301.this.audioService != null && Audio39301.this.isPlayingPlaylist()
                    && Audio39301.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking(Audio39301.this);
            }
            // Decides who owns the playlist. If the service already holds a non-empty list equal
            // to ours, the activity adopts the service's object. If the service's list is null or
            // empty, the service takes ours. If the service holds a different non-empty list,
            // nothing changes and the service keeps its own list.
            if (Audio39301.this.playlist != null && Audio39301.this.audioService != null) {
                Playlist servicePlaylist = Audio39301.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio39301.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio39301.this.playlist = servicePlaylist;
                        // retryCount is reset and auto-resume is switched off whenever a playlist
                        // is handed over, so the service starts from a clean state for it.
                        Audio39301.this.audioService.retryCount = 0;
                        Audio39301.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio39301.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio39301.this.audioService.setPlaylist(Audio39301.this.playlist);
                    Audio39301.this.audioService.retryCount = 0;
                    Audio39301.this.audioService.setAutoResume(false);
                }
                // A track from the intent takes priority over autoPlayPending. Both are cleared
                // after use so a later reconnect does not start the track again.
                if (Audio39301.this.autoPlayTrack >= 0) {
                    Audio39301.this.playTrack(Audio39301.this.autoPlayTrack);
                    clearAutoPlayTrack(Audio39301.this);
                    clearAutoPlayPending(Audio39301.this);
                } else if (Audio39301.this.autoPlayPending) {
                    Audio39301.this.playTrack(0);
                    clearAutoPlayPending(Audio39301.this);
                }
            }
            // Indicators are set from stored preferences whether or not a playlist existed, so
            // they are correct even before one loads.
            updateModeIndicators(Audio39301.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio39301.this.audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service. When it connects, the service is pointed at the shared file
     * "audio_cache.dat", and the entries of the per-activity "Audio39301_cache.dat" are merged in
     * and that file is deleted. This order puts the merged entries into the shared file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio39301.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio39301.this.cacheServiceBound = true;
            Audio39301.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39301.this.audioCacheService.mergeAndDelete("Audio39301_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // When the cache service goes away, the metadata loader is dropped with it.
            Audio39301.this.cacheServiceBound = false;
            clearMetadataLoader(Audio39301.this);
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking runs it
     * while paused, and stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio39301.this.currentTimeView != null) {
                // Worked trace: with timeVisible false, the first tick makes the label INVISIBLE
                // and sets the flag true. The next tick makes it VISIBLE and sets it false, and so
                // on.
                if (Audio39301.this.timeVisible) {
                    Audio39301.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio39301.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio39301.this.timeVisible = !Audio39301.this.timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once a second. It reposts itself only while the service
     * reports playing, so polling stops on its own after a pause or stop.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio39301.this.audioService != null) {
                if (Audio39301.this.seekBar != null) {
                    int position = Audio39301.this.audioService.getPosition();
                    // A position of -1 means the service has none. The label then shows "0:00"
                    // instead of a formatted -1.
                    if (position != -1) {
                        Audio39301.this.seekBar.setProgress(position);
                        Audio39301.this.setCurrentTime(formatTime(position));
                    } else {
                        Audio39301.this.seekBar.setProgress(position);
                        Audio39301.this.setCurrentTime("0:00");
                    }
                    if (Audio39301.this.audioService.isPlaying()) {
                        Audio39301.this.seekBar.postDelayed(Audio39301.this.seekProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each of these static helpers resets one field and returns the value it wrote. This lets
     * anonymous listeners and inner classes clear activity state with one call.
     */
    static int clearAutoPlayTrack(Audio39301 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Audio39301 audio) {
        audio.autoPlayPending = false;
        return false;
    }

    static MetadataLoader clearMetadataLoader(Audio39301 audio) {
        audio.metadataLoader = null;
        return null;
    }

    /**
     * Forwards a finished lookup to showTrackInfo. That method posts its work to the handler, so
     * this may be called from a background thread.
     */
    static void deliverTrackInfo(Audio39301 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int clearPendingRequestType(Audio39301 audio) {
        audio.pendingRequestType = -1;
        return -1;
    }

    static int clearPendingRequestPosition(Audio39301 audio) {
        audio.pendingRequestPosition = -1;
        return -1;
    }

    static int resetTrackInfoScrollY(Audio39301 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio39301 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio39301 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the fixed key "none".
        return sDefaultColors.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes string array. The title and content
        // layout likewise come from fixed resources.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio39301_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The base class runs first. Calls to findViewById below depend on the content layout that
        // audio_main provides.
        super.onCreate(bundle);
        // Local broadcasts stay inside this process. All three receivers registered in onStart use
        // this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio39301_activity_title);
        // The player controls sit in a ViewStub that is inflated with the music_controls layout.
        // If inflation yields no view, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // being given a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and each listener is attached only
        // if the view exists. A layout without some buttons therefore still works.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not change its own size, so it can skip
        // relayout of its parent when items update.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // On recreation, restoringTrackInfo is true if the dialog was showing or a lookup was
        // still in progress. In either case the playlist load below is asked for with a max age of
        // 0 instead of a day.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Reapplying the saved title right away shows it before the service binds. It also
            // restores statusText for the comparisons in updateControls.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The refresh-indicator state and the expandable flag are restored here. The else
            // branch further down recomputes them only on a fresh start.
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The auto-play extra is read only when there is no saved state, so a rotation does not
        // start the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play for track 0 starts off. Only autoPlayTrack can start playback from the launch
        // intent.
        this.autoPlayPending = false;
        // If the manager is not already loading or expanding, this screen starts the work itself.
        // An expandable list is loaded from its saved file. Otherwise the playlist is built
        // directly from resources.
        if (!Audio39301_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39301_track_types, R.array.Audio39301_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the max age for the saved
                // file. When the track-info dialog is or was in use, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable path: the builder combines four parallel arrays of files, titles,
                // descriptions and types. It also sets the playlist path, shuffle and repeat modes
                // from preferences, and this class's name as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39301/playlist_341749_214224_39301";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio39301_track_files,
                        R.array.Audio39301_track_titles, R.array.Audio39301_track_descriptions,
                        R.array.Audio39301_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent and its broadcast will
            // deliver the list. On a fresh start the flags must still be computed. After
            // recreation the bundle values are kept.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39301_track_types, R.array.Audio39301_track_files);
            }

            // A running expand shows the refresh progress. If the menu does not exist yet, this
            // only records the request.
            if (Audio39301_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }

        // The volume keys change media volume while this screen
        // is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is stored in displayRotation when the display is available.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the foreground colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Works out two tints. primaryColor is the given colour, or with -1 the toolbar theme's
     * primary colour, and it stays unchanged when the theme id is 0. secondaryColor is derived
     * from the theme and primary colour and falls back to primary. Primary tints the transport
     * buttons and time and title text. Secondary tints shuffle and repeat, and the indicator
     * methods switch those to primary when a mode is on.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = color;
        }

        // secondaryColor defaults to primaryColor, so without a toolbar theme both tints match.
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary tint. setShuffleIndicator and
        // setRepeatIndicator later change them according to the mode.
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(int background, int foreground) {
        // A background of -1 means keep the current one. Otherwise the controls bar gets the new
        // colour.
        if (background != -1) {
            this.backgroundColor = background;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }

        // The foreground goes to applyToolbarColors, where -1 again means use the theme colour.
        this.applyToolbarColors(foreground);
    }

    private static String getEventName() {
        // Always yields "audio_event", because "Audio".toLowerCase() is "audio".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding blocks a second bindService while one is in flight; it is cleared in
        // onStop together with audioServiceBound. BIND_AUTO_CREATE makes binding create
        // the service when needed.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            // The START action with PLAYER_TYPE 0 goes into the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            this.audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // One filter covers the five service broadcasts that AudioServiceReceiver handles. The
        // DEFAULT category is added to the filter.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio39301.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio39301.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio39301.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings controls in line with whatever is known now. Before the service connects this
        // shows the no-track state, and onServiceConnected runs it again.
        this.updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on restart. An EXPANDED status triggers a fresh
        // expand, and SAVED reloads the file with a one-day max age. Any other status, such as a
        // load already running, is left alone.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39301_PlaylistManager.getStatus(this);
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
        super.onPause();
        // Scroll position and playback state are written on every pause, before anything else can
        // end the process.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Reverses onStart. It saves, stops the cache task, unbinds, unregisters the three receivers
     * and drops views that must be looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding. An expand was
        // started with SAVE_AFTER_EXPANDING, so it writes the file itself.
        if (this.playlistExpandable && !Audio39301_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
        // guard. Both flags are reset so the next onStart binds again.
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These are nulled so setTrackTitle and updateControls look the views up again after
        // restart instead of using stale references.
        this.trackTitleView = null;
        this.seekBar = null;
        // Hiding the indicator also clears startProgressWhenActionReady.
        this.hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled before teardown, and its pending item is dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        // The blink timer is stopped so no tick runs after the activity is gone.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Every key written here matches a key read in onCreate. "GettingTrackInfo" is written
        // only while a lookup is pending, so its absence means none was running.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Asks the manager to build the list from the resource arrays. The application context is
        // used, so the intent does not hold this activity.
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio39301_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39301/playlist_341749_214224_39301";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager receives the skeleton playlist through a static slot before the service
        // starts. The skeleton carries the path, modes and owner but no tracks. The expanded
        // result comes back as PLAYLIST_EXPANDED and is read from the same slot.
        Audio39301_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39301_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39301_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39301_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39301_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39301_playlist.json");
        // Asks the manager to write "Audio39301_playlist.json" after expanding.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIndicator();
    }

    /**
     * Connects the list to this.playlist and restores scroll. The adapter is created on the first
     * call and later only given the new playlist, so scroll state and listeners stay.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio39301));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // "listIndex" is the first fully visible row stored by savePlaybackState, so the list
        // reopens where it was.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play is applied only when both the playlist and the service exist. A requested
        // track starts only if the service is stopped, or paused on a different playlist. A paused
        // track of this same playlist is left alone.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With neither auto-play request set there is nothing to do. The early return also
                // leaves autoPlayPending unchanged.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            // Both requests are cleared once acted on, whether or not playback actually started.
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is
        // being removed.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getString(R.string.Audio39301_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39301");
    }

    private void playTrack(int position) {
        // The local cursor moves first, so the playlist handed to the service already points at
        // the chosen track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing happens without an adapter item at that position or without a bound service.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            // The play request goes through startService with TRACK_INDEX, so the service keeps
            // running as a started service after this activity unbinds.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Nulling the title view lets updateControls replace the title with the service's
            // now-playing text.
            this.trackTitleView = null;
            // If the connection has dropped, the same intent is used to bind again. The return
            // skips updateControls, because onServiceConnected calls it on connect.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes live in this file. Its name is not tied to this class, so any
        // code opening the same name shares these modes.
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, then the local playlist, then the indicator, and
     * stores its name under "REPEAT_MODE". commit writes synchronously. Menu callers pass a null
     * message, so only toggles from the repeat button show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.setRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when the mode is SHUFFLE. The
     * service's list gets the same mode, and the preference "PLAYLIST_MODE" records it for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // servicePlaylist is null when the service is not bound.
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order. A list whose order already matches the freshly shuffled
            // local one is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.setShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException for an unknown stored name. The fallbacks to the playlist, then the
     * service, then OFF apply only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the key "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes to the activity's own preferences: the first fully visible row, and when a playlist
     * exists its playback state name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list. It is
            // stored as 0, so refreshPlaylistAdapter never scrolls to -1.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is shown as an always-visible action when showShareAction is true and removed
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is disabled, the item is removed from the menu
        // instead.
        if (this.showShareAction) {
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

        // The refresh item stays only for expandable lists. Any progress request made before the
        // menu existed is replayed now that the item can show it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS select their entries. OFF and any other value keep
                // repeat_mode_off.
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position, then re-expands the list from resources. The
            // PLAYLIST_EXPANDED broadcast installs the result and hides the progress again.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio39301_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39301");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The repeat entries are handled only when a playlist exists. Otherwise handled stays
            // false and the item goes to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Builds the share text. With a service track it uses the formatted now-playing text,
            // skipped when it is the no_track string, then a space and the URI if the current item
            // is remote. Without one it describes the playlist's current item.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningToText(this.playlist.getCurrentItem());
                }
                // When everything above yields an empty string, the text falls back to the
                // listening_to format with the name ListNames gives for selectedIndex.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ListNames.getName(this, this.selectedIndex))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as a service command, so it works through startService even though the
            // connection is what provides the action string.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items, and the shuffle items whose handled is false, go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The central gate for this screen: true only when a service is bound and its playlist is the
     * same list as ours. Transport buttons, broadcasts and the seek bar act on the service only
     * while this holds.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id is the track position.
        // onContextItemSelected recovers both from the chosen MenuItem.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is offered only when an item exists at that
                // position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony-capable device, because a ringtone makes
            // no sense otherwise.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id chosen in onCreateItemContextMenu selects the action, and the item id is
        // used as the track index.
        switch (groupId) {
            // Groups 1 to 3 set a sound. If system settings are writable, the flow goes straight
            // to the storage permission check. Otherwise it first asks for the write-settings
            // permission, and onActivityResult continues the flow with the same type and position.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(1, itemId);
                        break;
                    }
                    this.checkWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(2, itemId);
                        break;
                    }
                    this.checkWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkRingtonePermission(3, itemId);
                        break;
                    }
                    this.checkWriteSettingsPermission(3, itemId);
                }
                break;
            // Share uses the same text as getListeningToText, with the ListNames fallback when it
            // is empty. An item or playlist that is missing gives an error toast instead of a
            // share intent.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.getListeningToText(audioItem);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, ListNames.getName(this, this.selectedIndex))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Track info stores the item and shows progress dialog 3. Its onPrepareDialog starts
            // the matching lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Downloads a track and plays it when ready. Only downloadable items that are not live
            // streams qualify.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents with equal intents and the same code would be treated as
                        // the same one and could replace each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when present, and a PendingIntent
                        // that loads "Audio39301_playlist.json".
                        Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39301_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio39301_PlaylistManager.createLoadIntent(this, "Audio39301_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // With the cache service bound, the download starts directly. Otherwise a
                        // DOWNLOAD command with AUTOPLAY true and this PendingIntent goes to the
                        // cache service by intent.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                        service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getString(R.string.Audio39301_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39301");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. The same two routes are used, but the intent path sets AUTOPLAY to
            // false and passes no play intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service, since there is no intent fallback here.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track through playTrack, like a row click, and
            // log the same analytics event.
            case 14:
                this.playTrack(itemId);
                getEventName();
                this.getString(R.string.Audio39301_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39301");
                break;
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getString(R.string.Audio39301_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39301");
                break;
            // Pause and stop (group 17) act only when the service plays this list and the chosen
            // row is its current track. Pausing another row therefore does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            // Restarts a track from zero. For the current track of a shared list, the service
            // seeks to 0 and the stored progress is cleared. For any other track, only the stored
            // progress is cleared, which needs the cache service. The list redraws only if
            // something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound, or else through a
            // DELETE command to that service.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group returns true, even when its preconditions failed and nothing was done.
        return true;
    }

    /**
     * Records the pending action before any prompt, so the answer can be matched later. If storage
     * permission is missing, it shows a rationale dialog or requests permission directly, using
     * the type (1 to 3) as the request code. If the permission is held, it sets the sound at once.
     */
    private void checkRingtonePermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows only when the platform says an explanation is due. Its OK
            // button makes the same request, and cancel or back clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other code also drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPendingRequestType(Audio39301.this);
                                clearPendingRequestPosition(Audio39301.this);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType equals type here, so
                                // onRequestPermissionsResult receives the same request code as the
                                // direct path below.
                                ActivityCompat.requestPermissions(Audio39301.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio39301.this.pendingRequestType);
                                return;
                            default:
                                clearPendingRequestType(Audio39301.this);
                                clearPendingRequestPosition(Audio39301.this);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        clearPendingRequestType(Audio39301.this);
                        clearPendingRequestPosition(Audio39301.this);
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Maps menu types to the codes getTypeName understands: 1 stays 1 (ringtone), 2 stays 2
        // (notification sound), and 3 becomes 4 (alarm sound).
        switch (type) {
            case 1:
                this.setRingtoneFromItem(position, 1);
                break;
            case 2:
                this.setRingtoneFromItem(position, 2);
                break;
            case 3:
                this.setRingtoneFromItem(position, 4);
                break;
            default:
                break;
        }

        // The pending fields are cleared after a direct grant so a later permission answer cannot
        // repeat the action.
        this.pendingRequestType = -1;
        this.pendingRequestPosition = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the `which` value. Dismissing
        // with back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The request code is the action type from checkRingtonePermission. Sound setting uses the
     * stored position, with the same 1, 2, 3 to 1, 2, 4 mapping.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted. 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRequestPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are cleared for every request code, granted or not, and also after
        // passing unknown codes to the base class.
        this.pendingRequestType = -1;
        this.pendingRequestPosition = -1;
    }

    /**
     * Always explains first. OK opens the system screen for changing system settings for this
     * package with request code 50, and the pending fields stay set for onActivityResult.
     * Negative, back or any other button clears them.
     */
    private void checkWriteSettingsPermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingRequestPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        clearPendingRequestType(Audio39301.this);
                        clearPendingRequestPosition(Audio39301.this);
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        Audio39301.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        clearPendingRequestType(Audio39301.this);
                        clearPendingRequestPosition(Audio39301.this);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                clearPendingRequestType(Audio39301.this);
                clearPendingRequestPosition(Audio39301.this);
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23. Below that this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task and pending item at once, then moves the UI work to the handler. There it
     * removes progress dialog 3, fills the fields, resets scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio39301.this.removeDialog(3);
                    fillTrackInfo(Audio39301.this, item, info);
                    resetTrackInfoScrollY(Audio39301.this);
                    Audio39301.this.showingTrackInfo = true;
                    Audio39301.this.showDialog(2);
                    // The analytics label records whether the URI differed from lastBad7Html.
                    if (Audio39301.this.isNewTrackInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URI is never new. When lastBad7Html is null, every non-null URI counts as new.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
     * refreshes their contents each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio39301.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio39301.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Indeterminate progress while a lookup runs. Cancelling it stops the task, clears
                // the pending item and removes the dialog, so the next request builds it fresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio39301.this.trackInfoTask != null) {
                            Audio39301.this.trackInfoTask.cancel(true);
                            clearTrackInfoTask(Audio39301.this);
                            clearPendingTrackInfoItem(Audio39301.this);
                            Audio39301.this.removeDialog(3);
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
     * Dialog 2 is filled from the trackInfo strings when showingTrackInfo is set. Dialog 3 starts
     * a lookup for pendingTrackInfoItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each row below (artist, album, year, the trackInfoShoutcast status text,
            // description) has a heading, a separator line and a text view. All three show only
            // when the string is non-empty and are GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title text rather than a
                        // blank row.
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after layout has
                        // measured the text, so the scroll can reach positions beyond the first
                        // screen.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio39301.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll is restored only on this path, so an empty description leaves
                        // the dialog at the top.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the lookup by kind of item. A live stream with a new URI gets a
            // StreamInfoTask. A live stream whose URI equals lastBad7Html gets empty info shown at
            // once. An asset gets an AssetInfoTask on an opened descriptor, and anything else gets
            // a FileInfoTask on the URI.
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfoUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The callback is built from this activity and the item and handed to the
                        // task.
                        Audio39301$16 callback = new Audio39301$16(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // ShoutcastInfo.empty() makes fillTrackInfo take its plain branch: title only
                    // and a blank status row.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                Audio39301$17 callback = new Audio39301$17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and URI. Folder "audio" with
                        // URI "a.mp3" gives "audio/a.mp3", and a null or empty folder leaves just
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If opening the asset fails, the lookup state is cleared and a runnable
                        // for the item is posted through the handler instead of starting a task.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio39301$18(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a runnable is posted through the handler and the failure is
            // logged as an analytics event.
            if (this.handler != null) {
                this.handler.post(new Audio39301$19(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the settings screen. The outcome comes from
        // canWriteSettings, not from resultCode.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Once writing is allowed, the flow continues with the storage permission for the
                // same action and track. If not, the pending action is dropped.
                if (this.pendingRequestType != -1 && this.pendingRequestPosition != -1) {
                    this.checkRingtonePermission(this.pendingRequestType, this.pendingRequestPosition);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone-capable device. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type code (1, 2 or 4).
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the type code to its display name: 4 is the alarm sound, 1 the ringtone, 2 the
     * notification sound. Any other value throws IllegalArgumentException. setRingtoneFromItem
     * only passes these three.
     */
    private String getTypeName(int ringtoneType) {
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    return this.getString(R.string.ringtone);
                case 2:
                    return this.getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Formats an item for sharing. The title is followed by any of artist, album and year in
     * parentheses, joined with ", ". Worked examples: title "T", artist "A", album "B", year "Y"
     * gives "T (A, B, Y)"; title "T" and year "Y" only gives "T (Y)". Remote items then get a
     * space and their URI. With no title the URI alone is used. The result is always wrapped in
     * the listening_to format.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For remote items the URI is appended after a space, and the space is skipped if
                // the title were empty.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the URI stands in, and an empty URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts at its current index, or at
            // 0 without a playlist. PLAYER_TYPE 0 matches the value used when binding.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getString(R.string.Audio39301_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39301");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service while it plays this list. Otherwise they only
                // move the local cursor and redraw the rows, or show an error without a playlist.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE and shows a toast naming
                // the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, which onCreateOptionsMenu replays.
     */
    private void showRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
            return;
        }
        this.startProgressWhenActionReady = true;
    }

    /**
     * Clears the deferred request too, so a menu created later does not show stale progress.
     */
    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Redraws the player controls from the service. While the service plays this list it enables
     * the seek bar and sets its range, title, times, polling and play/pause. In every other case
     * it resets to a disabled, zeroed, no-track display.
     */
    private void updateControls() {
        // The seek bar is looked up on every call, so the reference is fresh after onStop nulls
        // it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no status was set, or
                    // the status is the no_track text. A title or error message already pushed by
                    // a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 means the service has none, and the label shows
                    // "0:00".
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Polling starts only while playing, and seekProgressRunnable reposts itself
                    // from then on.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekProgressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The service seeks only if it still plays
                        // this list, while the time label follows the thumb either way.
                        if (fromUser && Audio39301.this.audioService != null) {
                            if (Audio39301.this.isPlayingPlaylist()) {
                                Audio39301.this.audioService.seekTo(progress);
                            }
                            Audio39301.this.setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.setPlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            // The no-track state also stops any blinking and redraws the rows so none looks
            // active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisibility(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.action.LOAD",
                null, this, Audio39301_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39301_playlist.json");
        // The manager reads "Audio39301_playlist.json" with the given max age. It answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands from resources on the
        // latter.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.action.SAVE",
                null, this, Audio39301_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39301_playlist.json");
        // The manager takes the playlist from its static slot, so the slot is filled before the
        // service is started.
        Audio39301_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // Pause shows only when playing and the service plays this list. Exactly one of the two
        // buttons is visible whenever both exist.
        boolean showPause = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon in the secondary tint. SHUFFLE keeps
     * the icon and switches to the primary tint.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the single-repeat icon in
     * primary, and ALL_TRACKS the plain icon in primary.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing messages.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * These setters find their view on first use and cache it. Text is dropped without error when
     * the view does not exist.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and the no_track
        // comparisons still see the latest text.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Only acts when the time view exists. It then stops the timer and makes sure the label
        // ends visible, whatever phase the blink was in.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise true only if the file
     * at the cache service's path for that name exists.
     */
    static boolean isCachedFileAvailable(Audio39301 audio, String fileName) {
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.audioCacheService.getFilePath(fileName)).exists();
    }

    static void fillTrackInfo(Audio39301 audio, AudioItem item, ShoutcastInfo info) {
        // info is compared by reference with ShoutcastInfo.empty(). Any other non-null info gets
        // the rich branch.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added after two line separators. Title "T" with song "S"
            // gives "T", a blank line, then "S".
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.title;
            }
            // Five lines, each separated by the system line separator: online or offline (any
            // non-zero status counts as online), current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each formatted through its string resource.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(audio.getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            audio.trackInfoTitle = item.title;
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those rows. Only the
        // description comes from the item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    static String formatTime(int millis) {
        // Delegates to TimeFormatter.format, the same formatter updateControls uses, so both
        // labels share one style.
        return TimeFormatter.format(millis);
    }

    static void resetSeekBar(Audio39301 audio) {
        // Finds the seek bar if it is not cached, zeroes it, and resets the time label to "0:00".
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void startBlinking(Audio39301 audio) {
        // Starts the blink timer when it exists.
        if (audio.blinkTimer != null) {
            audio.blinkTimer.start();
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    static void syncServicePlaylist(Audio39301 audio, Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, it
        // simply receives the new one.
        if (audio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list matches the current local one, the index search is
                // skipped and only the state is copied. A service playing a different list from
                // the new one is left untouched by the return.
                if (!servicePlaylist.matches(audio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item at that index is still the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by identity and then by URI, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audio.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only if it is valid in the new list, so a track that
                    // vanished leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a playlist, so rows show the
                // right playing or paused mark.
                newPlaylist.playbackState = audio.audioService.getState();
            }
            // Once past the checks, the service receives the new list and its retry counter is
            // reset.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.retryCount = 0;
        }
    }

    static void updateModeIndicators(Audio39301 audio) {
        // Both indicators take their modes from stored preferences, not from the playlist.
        audio.setShuffleIndicator(audio.getShuffleMode());
        audio.setRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // attachToService is computed before this.playlist is replaced. It is true only when a
            // service exists and its list is null or equal to the old local list, so the later
            // audioService use cannot meet a null.
            boolean attachToService = true;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (Audio39301.this.audioService == null
                        || Audio39301.this.audioService.getPlaylist() != null
                        && !Audio39301.this.audioService.getPlaylist().isSamePlaylist(Audio39301.this.playlist)) {
                    attachToService = false;
                }
                // Stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio39301.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39301.this.getShuffleMode();
                Playlist loadedPlaylist = Audio39301_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list comes from the manager's static slot, and an empty slot
                    // changes nothing.
                    Audio39301.this.playlist = loadedPlaylist;
                    Audio39301.this.playlist.repeatMode = repeatMode;
                    Audio39301.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio39301.this, Audio39301.this.playlist);
                    Audio39301.this.refreshPlaylistAdapter();
                    updateModeIndicators(Audio39301.this);
                    // The list is saved back immediately after loading.
                    Audio39301.this.savePlaylist();
                    if (attachToService) {
                        Audio39301.this.audioService.setPlaylist(Audio39301.this.playlist);
                        Audio39301.this.audioService.retryCount = 0;
                    }
                    // After a load the controls are redrawn, and a paused shared list resumes
                    // blinking.
                    Audio39301.this.updateControls();
                    if (Audio39301.this.audioService != null && Audio39301.this.isPlayingPlaylist()
                            && Audio39301.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking(Audio39301.this);
                    }
                }
                return;
            }
            // With no usable saved file, the list is rebuilt from resources.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio39301.this.expandPlaylist();
                return;
            }
            // Same installation as for a load, but not saved here, because the expand request
            // already asked the manager to save. The refresh progress is hidden even when no
            // playlist came back.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio39301.this.audioService == null
                        || Audio39301.this.audioService.getPlaylist() != null
                        && !Audio39301.this.audioService.getPlaylist().isSamePlaylist(Audio39301.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio39301.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39301.this.getShuffleMode();
                Playlist expandedPlaylist = Audio39301_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio39301.this.playlist = expandedPlaylist;
                    Audio39301.this.playlist.repeatMode = repeatMode;
                    Audio39301.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio39301.this, Audio39301.this.playlist);
                    Audio39301.this.refreshPlaylistAdapter();
                    updateModeIndicators(Audio39301.this);
                    if (attachToService) {
                        Audio39301.this.audioService.setPlaylist(Audio39301.this.playlist);
                        Audio39301.this.audioService.retryCount = 0;
                    }
                }
                Audio39301.this.hideRefreshIndicator();
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39301.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus value. valueOf throws
                // IllegalArgumentException for an unknown name.
                String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only a failed expand hides the refresh progress. Save and load errors return
                    // without UI changes.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio39301.this.hideRefreshIndicator();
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this list. Another list's
            // playback never changes this screen's controls.
            if (!Audio39301.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a valid PlaybackState name. A missing extra makes
                // valueOf throw NullPointerException, and an unknown name throws
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button already, so loading can be interrupted. It
                    // also resets time and progress to zero.
                    case Preparing:
                        if (Audio39301.this.audioService != null) {
                            Audio39301.this.setTrackTitle(Audio39301.this.audioService.getNowPlayingText());
                        }
                        Audio39301.this.setPlayPauseVisibility(true);
                        Audio39301.this.stopTimeBlink();
                        if (Audio39301.this.seekBar != null) {
                            Audio39301.this.seekBar.setProgress(0);
                        }
                        Audio39301.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and shows play. A real title is blanked, while the
                    // no_track text is kept.
                    case Stopped:
                        resetSeekBar(Audio39301.this);
                        Audio39301.this.setPlayPauseVisibility(false);
                        Audio39301.this.stopTimeBlink();
                        if (Audio39301.this.statusText != null
                                && !Audio39301.this.statusText.equals(Audio39301.this.getString(R.string.no_track))) {
                            Audio39301.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs the full redraw, which also restarts once-a-second polling.
                    case Playing:
                        Audio39301.this.updateControls();
                        Audio39301.this.setPlayPauseVisibility(true);
                        Audio39301.this.stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time label until playback
                    // resumes or stops.
                    case Paused:
                        Audio39301.this.setPlayPauseVisibility(false);
                        startBlinking(Audio39301.this);
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so the active row's mark follows the
                // service.
                RecyclerView.Adapter adapter = Audio39301.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position comes in SEEK_POSITION and defaults to 0 when absent.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio39301.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    Audio39301.this.seekBar.setProgress(position);
                    Audio39301.this.setCurrentTime(formatTime(position));
                }
                return;
            }
            // Missing or empty text becomes the no_track string. Non-empty text is blanked if the
            // service is stopped while a real title shows. Example: stopped with title "T" and
            // incoming "U" gives ""; playing with "T" gives "U".
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio39301.this.audioService != null
                            && Audio39301.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio39301.this.statusText != null
                            && !Audio39301.this.statusText.equals(Audio39301.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio39301.this.getString(R.string.no_track);
                }
                Audio39301.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio39301.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings each track's cache flags and states in line with the files on disk and the player.
     * The activity field must be set before execute, because both callbacks read through it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39301 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and at least one track
            // changed.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Reconciles the cache states of the playlist's tracks with the files on disk and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            // The caching and auto-download switches are read once, before the loop.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The current item is known only when the service plays this list. Otherwise
                    // the AudioItem.empty() sentinel stands in, so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends the scan
                    // early.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only tracks the cache service knows about are reconciled.
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A track flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && isCachedFileAvailable(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED track without the flag gets it if its file
                                    // exists and caching is on. Otherwise its state drops to NONE.
                                    // Either way the list needs a redraw.
                                    if (cachingEnabled && isCachedFileAvailable(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED tracks start downloading if they
                                // are downloadable and not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING state on a track that is not the
                                    // current one becomes STOPPED, so only one row appears active.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other service state leaves
                            // the state as it was and skips the changed flag.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and DOWNLOADED reconciliation runs.
                    // No playing states are touched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && isCachedFileAvailable(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && isCachedFileAvailable(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The Boolean result goes to onPostExecute and decides whether the list is redrawn.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
