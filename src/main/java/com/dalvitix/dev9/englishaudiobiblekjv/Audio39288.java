/*
 * Screen that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * with play, pause, previous, next, seek, shuffle and repeat controls above a RecyclerView of
 * tracks. A fixed playlist is built straight from resource arrays, while an expandable one goes
 * through Audio39288_PlaylistManager, whose local broadcasts swap in the loaded or expanded
 * playlist and hand it to the service. The activity and the service share Playlist objects: when
 * both hold the same playlist, the activity adopts the service's instance so track index and state
 * changes show on both sides. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters, so the UI reacts to service broadcasts only while the screen is
 * started. Shuffle and repeat modes are stored in shared preferences and read back on every query.
 * Context-menu actions, such as setting a track as a system sound, first pass through a
 * write-settings check and then a storage-permission request.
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

public class Audio39288 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() { return helper.isEnabled(this, "none"); }
    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio39288_activity_title); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }
    @Override
    protected final String getActivityType() { return "Audio"; }

    /**
     * The same manager instance is used to register and unregister all three receivers, so the
     * unregister calls in onStop match the registrations made in onStart.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Only read when building fallback share text, where it is passed to ListNames.getName;
     * nothing in this class assigns it after it starts at -1.
     */
    int currentIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. Once the service is found to hold the same playlist, this field is
     * pointed at the service's instance, so both sides see one current index and playback state.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, either when the service connects or when updateAdapter runs with a service
     * present, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track (index 0) is played once the service
     * and playlist are both available. onCreate clears it.
     */
    private boolean autoPlayPending;

    private TextView titleView;
    /**
     * Last text given to setStatusText. It is saved and restored across recreation, and
     * refreshPlayback compares it against the "no track" string to decide whether to re-read the
     * now-playing text.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Context-menu kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1.
     * The kind doubles as the runtime-permission request code, which is how
     * onRequestPermissionsResult maps a result back to the right sound type.
     */
    private int permissionKind = -1;
    /**
     * Playlist position that goes with permissionKind; both are reset to -1 after every grant,
     * denial, cancel or completed action.
     */
    private int permissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Refresh action item, or null when the menu is not yet created or refresh was removed.
     * startRefresh and stopRefresh expand and collapse its action view to show loading progress.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefresh runs before the menu exists, so onCreateOptionsMenu can start the
     * progress later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefresh;

    private int controlsColor;
    /**
     * Tint for the play, pause, prev and next buttons, track title and time labels, and active
     * shuffle or repeat indicators. applyTheme replaces the starting value when the toolbar theme
     * gives a color or an explicit color is passed.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyTheme derives it from primaryColor
     * through the toolbar theme, or copies primaryColor when there is no toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * Toggled on each blink tick; the current-time label is shown when it was true before the tick
     * and hidden otherwise, which makes the label flash while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts onto the main thread's queue;
     * showTrackInfo uses it to move work from info-task callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    /**
     * Set and cleared only by cacheConnection; while cacheService is null, the download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    /**
     * Guards against a second bindService call between the request and onServiceConnected; onStop
     * clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Cancelled and dropped in onStop so its background pass does not keep running after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flags for the context menu. Ringtone, notification and alarm items start out disabled and
     * share starts out enabled. Each action handler checks its flag again before running.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareVisible = true;

    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by the
     * playlist manager service. It decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean retaining;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService. On connect it reconciles which Playlist instance the activity
     * and the service use, then starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and the code below checks
            // audioService for null before using it, so this lookup may yield null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times, title and play or pause button reflect the
            // service's state before any playlist is handed over.
            refreshPlayback();

            if (audioService != null) {
                // If the service is paused on this same playlist, restart the blinking time label
                // that the Paused broadcast would otherwise have started.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An absent or empty service playlist is replaced with the activity's, and the
                // retry count and auto-resume are reset so a new playback starts clean.
                if (p == null || p.size() == 0) {
                    // Service is not playing a playlist or the playlist is empty.
                    // Use the activity's playlist in the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // The service holds the same playlist, so the activity uses the service's copy.
                    if (playlist.isSamePlaylist(p)) {
                        // Adopting the service's instance means index and state changes made by
                        // the service are seen here too; the adapter is repointed so rows draw
                        // from the same object.
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // The intent's track wins over the generic pending flag, and both are cleared so a
                // later reconnect (for example after onStop and onStart) does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from the persisted modes, since the adopted playlist may carry
            // different modes.
            updateShuffleIcon(shuffleMode());
            updateRepeatIcon(repeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; while connected, cacheService is used directly instead of
     * sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache data file before mergeAndDelete is given the per-activity
            // file name, so the merge runs against the shared file.
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing the metadata loader together with the flag ensures nothing keeps using it
            // once the cache service is gone.
            trackInfoHolder = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses on this playlist, and stopBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Resolves the control colors and tints the player views. A toolbar value of -1 means "take
     * the color from the toolbar theme"; any other value is used as the primary color itself. If
     * the value is -1 and there is no toolbar theme, primaryColor keeps its previous value.
     */
    private void applyTheme(int toolbar) {
        if (toolbar == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = toolbar;
        }
        // Secondary starts equal to primary, so without a toolbar theme both tints come out the
        // same.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Every view is looked up and null-checked, because the controls come from a ViewStub
        // whose layout may lack some of these ids.
        ImageView i = (ImageView)findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        i = (ImageView)findViewById(R.id.prev);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.next);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int controls, int toolbar) {
        if (controls != -1) {
            controlsColor = controls;
            LinearLayout c = (LinearLayout)findViewById(R.id.music_controls);
            if (c != null) {
                c.setBackgroundColor(controlsColor);
            }
        }

        applyTheme(toolbar);
    }

    /**
     * Always yields "audio_event", built by lower-casing the activity type and adding a suffix.
     */
    private static String eventKey() { return "Audio".toLowerCase() + "_event"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs setup in this order: inflate controls, wire click listeners, set up the list,
        // restore saved state, read the launch intent, load or build the playlist, then apply the
        // theme once all views exist.
        super.onCreate(savedInstanceState);

        Intent i;
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39288_activity_title);

        // The control bar is a ViewStub that is replaced with the music_controls layout; the
        // buttons found below exist only after this inflate.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayVisible toggles them
        // often; setPlayVisible also looks them up lazily if they are still null here.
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
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state holds an item whose track info was still being
        // fetched, which also forces a fresh playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog's content and scroll position along with the flags
            // written by onSaveInstanceState, using the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidFile = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Goes through setStatusText so the title view shows the restored text right away,
                // not just the field.
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        i = getIntent();
        // Launch extras are read only on a fresh start; after recreation the saved state wins, so
        // a rotation does not replay the auto-play track.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is never requested from onCreate; only an explicit
        // AutoPlayTrack index starts playback.
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded with a maximum age of
        // 86400000 ms (24 hours). The age becomes 0 while track info is shown or being fetched. A
        // fixed playlist is built straight from the resource arrays.
        if (!Audio39288_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track-type and track-file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39288_track_types, R.array.Audio39288_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long ms = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) ms = 0;

                loadPlaylist(ms);
            }
            else {
                // A fixed playlist is built synchronously from the title, description, type and
                // file arrays, with the persisted shuffle and repeat modes and this class as
                // owner, and then shown at once through updateAdapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39288/playlist_341749_214224_39288";
                builder = builder.addTracks(this, R.array.Audio39288_track_files, R.array.Audio39288_track_titles,
                        R.array.Audio39288_track_descriptions, R.array.Audio39288_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = shuffleMode();
                builder.repeatMode = repeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }
        else {
            // The manager is already loading or expanding. Flags are computed only on a fresh
            // start, because after recreation they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39288_track_types, R.array.Audio39288_track_files);
                needRefresh = playlistExpandable;
            }

            // If an expansion is in progress, show the refresh progress; startRefresh defers this
            // until the menu exists.
            if (Audio39288_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applied last, after the control stub has been inflated, so the tint reaches the play,
        // pause, prev and next buttons.
        applyTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is refreshed on each start so a change made in preferences while stopped is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent i;
        // Binds only when not already bound or waiting, so repeated onStart calls do not stack
        // bindings.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the intent carries the
            // START action and player type 0.
            i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so a receiver is never
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the no-track state straight away; once the service connects, onServiceConnected
        // calls refreshPlayback again with real data.
        refreshPlayback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a stopped screen reloads an expandable playlist: an EXPANDED status
        // starts a new expansion, and a SAVED status loads the saved file if it is under 86400000
        // ms (24 hours) old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus s = Audio39288_PlaylistManager.getStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (s == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    protected void onUserLeaveHint() {}

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and current track each time the screen leaves the
        // foreground, so updateAdapter can scroll back to it later.
        savePosition();

        retaining = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so a
        // save is not stacked on top of a pending one.
        if (playlistExpandable && !Audio39288_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding here pairs with the bind in onStart; both flags are cleared so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view makes refreshPlayback treat the status text as unknown
        // and re-read the now-playing text from the service; the seek bar is looked up again as
        // well.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred-start flag.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels an in-flight track-info fetch so its result is not posted to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in flight; onCreate treats its presence
        // as "track info was being fetched".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidFile);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from the live view only while the dialog is
        // showing; otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a playlist expansion in the manager service. An empty playlist carrying the path,
     * modes and owner is installed as the manager's current playlist first, then the EXPAND intent
     * sends the resource array ids and file name, asking for a save after expanding. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39288_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39288/playlist_341749_214224_39288";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39288_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39288_track_files);
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39288_track_titles);
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39288_track_descriptions);
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39288_track_types);
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39288_playlist.json");
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Shows progress in the refresh action; the EXPANDED or ERROR_EXPANDING broadcast
        // collapses it through stopRefresh.
        startRefresh();
    }

    /**
     * Creates the adapter on first use, with this activity as context, context-menu listener and
     * item-click listener; later calls only swap in the current playlist. It then restores the
     * saved scroll row and may start a pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio39288));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads from the activity-private preferences file that savePosition writes, not the
        // shared file used for modes.
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // With Java operator precedence this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). Auto-play starts when the service is stopped, or paused on a
                // different playlist. A service already playing, or paused on this playlist, is
                // left alone, yet the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // With nothing to auto-play there is nothing to clear, so the method ends here.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as a row no longer bound to the adapter, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventKey();
        getString(R.string.Audio39288_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39288");
    }

    /**
     * Selects the track in the activity's playlist, takes the item from the adapter, and, when
     * both item and service exist, gives the playlist to the service and sends its play action
     * with the track index. The title view is dropped so the next refresh re-reads the now-playing
     * text. Without a bound service, the play intent is also used to bind.
     */
    private void playTrack(int position) {
        // The index is set before the service check, so even when nothing plays the selection
        // moves to this position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The intent targets the service's own class and play action, with the position in the
            // TRACK_INDEX extra.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
            startService(i);

            titleView = null;

            if (serviceBound) {
                refreshPlayback();
            }
            else {
                bindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, under a fixed name, so it is
     * separate from the activity-private file that stores the scroll row and current track.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the indicator, then
     * persists it synchronously with commit so repeatMode() reads it back at once. A null or empty
     * message means no toast; the menu path passes null and the indicator button passes text.
     */
    private void setRepeat(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences p = prefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and then to the service's playlist. When
     * the activity's list was just shuffled and hasSameOrder reports the service list already has
     * that order, as when both fields hold one shared instance, the service list is not shuffled a
     * second time. The mode is then persisted and the icon updated.
     */
    private void setShuffle(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p_service = null;
        if (audioService != null) {
            p_service = audioService.getPlaylist();
        }
        if (p_service != null) {
            p_service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSavedList = playlist != null ? p_service.hasSameOrder(playlist) : false;
                if (!isSavedList) {
                    p_service.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences p = prefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name is read with OFF as the default, so while preferences are available the
     * result never falls through to the playlist or service. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences p = prefs();
        if (p != null) {
            String s = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as repeatMode, with SEQUENTIAL as the default stored name.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences p = prefs();
        if (p != null) {
            String s = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row; -1 (for example when no row is entirely on screen)
     * becomes 0. Nothing is saved when there is no layout manager. The playback state name and
     * current index are stored alongside when a playlist exists.
     */
    private void savePosition() {
        int index = -1;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
        }

        if (index != -1) {
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * item only while needRefresh is set. A progress start deferred by startRefresh runs here once
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base activity's createOptionsMenu helper rather than super.onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        // Checks the shuffle sub-item matching the stored mode; any mode other than SEQUENTIAL
        // checks "on".
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = shuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = repeatMode();
                // OFF and any unlisted repeat mode check the "off" item; ONE_TRACK and ALL_TRACKS
                // check their own items.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        String shareText;
        boolean handled = false;

        switch (item.getItemId())
        {
            // The scroll row is saved first so updateAdapter can scroll back after the expanded
            // playlist replaces the list.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                eventKey();
                getString(R.string.Audio39288_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39288");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the item is also passed on to the
                // superclass.
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu are applied only when a playlist exists.
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                shareText = "";
                // Share text prefers the service: "listening to" plus the now-playing title,
                // unless the title is empty or the no-track string, plus the item URI for remote
                // items. Otherwise it falls back to the playlist's current item, and finally to
                // the list name. Example: a remote item titled T gives "listening to T" followed
                // by a space and its URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListNames.getName(this, currentIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only while the service holds the same playlist as this activity. Service broadcasts,
     * the seek bar and prev and next routing are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. The menu group id encodes the action (6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share) and the item id carries the row position for
     * onContextItemSelected. Invalid positions get no items at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry is offered only on devices with telephony.
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, so -1 marks an item that was not built by
        // onCreateItemContextMenu and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int groupId;

        groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions need write-settings access first. When it is missing,
            // requestWriteSettings opens the settings screen and onActivityResult resumes with
            // requestStorage.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorage(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorage(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorage(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Shares describeNowPlaying text for the chosen row; an error toast is shown if the
            // playlist or item is missing, and no chooser is started then.
            case 4: {
                if (shareAllowed) {
                    Intent i = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ListNames.getName(this, currentIndex));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            // Remembers the item and shows progress dialog 3; onPrepareDialog starts the metadata
            // fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download-then-play for downloadable, non-live items. A play intent for AudioService
            // and a pending playlist-load intent are wrapped in PendingIntents, so the cache
            // service can start playback once the file is stored.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent i, loadIntent;
                        PendingIntent pI_play;
                        int requestCode;

                        // Distinct request codes keep the PendingIntents apart, since
                        // PendingIntent matching ignores extras and equal intents with the same
                        // code would be reused.
                        requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String title = audioItem.title;

                        i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this,
                                AudioService.class);
                        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", p.id);
                        }
                        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39288_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }

                        loadIntent = Audio39288_PlaylistManager.createLoadIntent(this, "Audio39288_playlist.json");
                        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        pI_play = PendingIntent.getService(this, requestCode, i, 0);
                        if (pI_play != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the URI, AUTOPLAY true and the pending play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pI_play);
                            }
                            else {
                                i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pI_play);
                                startService(i);
                            }

                            eventKey();
                            getString(R.string.Audio39288_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39288");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    // Stop applies only when the service is playing this playlist and the row is
                    // its current track.
                    boolean doIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doIt) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean doIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doIt) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            // Rewind to the start: when this row is the service's current track, the service seeks
            // to 0 and the stored cache progress is cleared; otherwise only the cache progress is
            // cleared. The list is then redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doIt) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        doIt = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        doIt = true;
                    }
                    if (doIt) {
                        RecyclerView.Adapter a2 = recyclerView.getAdapter();
                        if (a2 != null) {
                            a2.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 15: {
                playTrack(position);
                eventKey();
                getString(R.string.Audio39288_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39288");
                break;
            }
            case 14: {
                playTrack(position);
                eventKey();
                getString(R.string.Audio39288_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39288");
                break;
            }
            // Plain download without autoplay, limited to downloadable non-live items; falls back
            // to a DOWNLOAD intent when the cache service is not bound.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Records the pending action and asks for storage write permission, with a rationale dialog
     * first when Android suggests one. The kind is the request code. If permission is already
     * held, the action runs at once, with kind 3 (alarm) mapped to sound type 4, and the pending
     * state is cleared.
     */
    private void requestStorage(int kind, int position) {
        permissionKind = kind;
        permissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission with the kind still stored;
                // negative, cancel and any other button clear the pending state.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio39288.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionKind);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        permissionKind = -1;
                                        permissionTrack = -1;
                                        break;

                                    default:
                                        permissionKind = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionKind = -1;
                                permissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        }
        else
        {
            switch (kind) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            permissionKind = -1;
            permissionTrack = -1;
        }
    }

    /**
     * One listener handles both buttons, telling them apart by the which argument; back or
     * outside-touch cancellation goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener button,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, button)
                .setNegativeButton(android.R.string.cancel, button)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the permission kinds from requestStorage. A grant runs setAsSound
     * for the remembered track, with 3 mapped to type 4, and the pending state is cleared after
     * every result, including other codes sent to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionKind = -1;
        permissionTrack = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * access with request code 50. onActivityResult picks up the remembered kind and track from
     * there.
     */
    private void requestWriteSettings(int kind, int position) {
        permissionKind = kind;
        permissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i;

                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                i.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                                startActivityForResult(i, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                permissionKind = -1;
                                permissionTrack = -1;
                                break;

                            default:
                                permissionKind = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionKind = -1;
                        permissionTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access is granted at install, so no check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Item whose track info is being fetched; it is saved across recreation and cleared when the
     * result is shown, the fetch is cancelled or it fails.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask infoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track-info dialog (id 2) is meant to be showing; its OK button and cancel
     * clear it, and onSaveInstanceState stores the scroll position only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private MetadataLoader trackInfoHolder;

    /**
     * Called with fetched stream info, or ShoutcastInfo.empty() when there is none. It clears the
     * fetch state, then on the handler thread removes the progress dialog, fills the trackInfo
     * fields and shows dialog 2. Example: item title A with song title B gives A, a blank line,
     * then B.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity. That result, like null, shows
                    // only the item's own title and description.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream details are joined with the platform line separator: online or
                        // offline status, current and unique listeners, peak, maximum and bitrate.
                        // A status of 0 counts as offline.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item URI matches lastInvalidFile.
                    if (isNewFile(item.uri)) {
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
     * URI compared by isNewFile, restored and saved with the instance state; volatile makes a
     * write on one thread visible to reads on others.
     */
    volatile String lastInvalidFile;

    /**
     * False for a null name; otherwise true unless the name equals lastInvalidFile. Example: with
     * lastInvalidFile null, any non-null URI counts as new.
     */
    private boolean isNewFile(String name) {
        if (name == null) return false;
        return !name.equals(lastInvalidFile);
    }

    // True when the cache service has a file stored under this name.
    private boolean isCachedFileAvailable(String fileName) {
        // Also called from CacheSyncTask's background pass; an empty or null name, or no cache
        // service, counts as not available without touching the file system.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate "getting track info" progress.
     * Cancelling the progress cancels the running fetch and drops its pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading, line, text_container;

        // Fills dialog 2 from the trackInfo fields. For artist, album, year, stream details and
        // description, the heading, divider and text are shown together when the value is
        // non-empty and hidden together otherwise. A missing title shows the "no title" string
        // instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text_container = trackInfoView.findViewById(R.id.artist_text);
                textView = (TextView)text_container;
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text_container = trackInfoView.findViewById(R.id.album_text);
                textView = (TextView)text_container;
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text_container = trackInfoView.findViewById(R.id.year_text);
                textView = (TextView)text_container;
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text_container = trackInfoView.findViewById(R.id.shoutcast_text);
                textView = (TextView)text_container;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text_container = trackInfoView.findViewById(R.id.description_text);
                textView = (TextView)text_container;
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams use a stream task unless the
            // URI matches lastInvalidFile, which skips straight to empty info. Assets use an asset
            // file descriptor, and everything else uses a file task on the URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewFile(item.uri)) {
                        pendingItem = item;
                        final TrackInfoTask.Listener listener1 = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo status) {
                                showTrackInfo(item, status);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(new Audio39288$16(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener listener2 = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo status) {
                            showTrackInfo(item, status);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio39288$17(this, item));
                        infoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String itemPath = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                itemPath = folderPath + "/" + itemPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String message = getString(R.string.error_loading_asset_file_info, item.uri);
                                        Toast.makeText(Audio39288.this, message, Toast.LENGTH_LONG).show();

                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(new Audio39288$17(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, work is posted to the handler instead and the event is
                // logged to analytics.
                if (handler != null) {
                    handler.post(new Audio39288$19(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen: if access is now granted and an action is
            // pending, continue with the storage permission step; otherwise drop the pending
            // action.
            case 50: {
                if (canWriteSettings()) {
                    if (permissionKind != -1 && permissionTrack != -1) {
                        requestStorage(permissionKind, permissionTrack);
                    }
                }
                else {
                    permissionKind = -1;
                    permissionTrack = -1;
                }
                break;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Hands a track to SetRingtoneService after checks: external storage must be mounted, the
     * position valid and the item not a live stream, and ringtones (type 1) need telephony. Each
     * failure shows a toast naming the sound type. The type is 1, 2 or 4 as mapped from the menu
     * kind.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its label; any other value, including the menu kind 3, throws
     * IllegalArgumentException, so callers must map kinds first.
     */
    private String typeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds share text as "title (artist, album, year)", listing only the parts present. For
     * example title T with artist A and album B gives "T (A, B)", and T with only album B gives "T
     * (B)". Remote items get the URI appended after a space. A missing title falls back to the
     * URI, and everything is wrapped in the "listening to" string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        String title, artist, album, year;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveArtist, haveAlbum, haveYear;
                artist = item.artist;
                album = item.album;
                year = item.year;
                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    text += title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text = text + item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored; otherwise the button id selects the action.
        if (v == null) {
            return;
        }

        Intent i;

        int id = v.getId();

        if (id == R.id.play) {
            // Play gives the service this playlist and plays its current index, or 0 when there is
            // no playlist, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(i);

                eventKey();
                getString(R.string.Audio39288_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39288");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself; otherwise only the
            // activity's playlist index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                // Passes MANUAL as the reason for the advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            Playlist.ShuffleMode mode = shuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode = repeatMode();
            switch (mode) {
                case OFF:
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows loading progress by expanding the refresh action view, or defers it through
     * startProgressWhenReady until onCreateOptionsMenu has set refreshItem.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu is not ready yet; start the progress once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always clears the deferred start, so a menu
     * created later does not start progress again.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the player bar with the service. While the service plays this playlist, the seek bar
     * is enabled with max set to the duration, position and times are updated, and a one-second
     * ticker starts if playing. Otherwise everything resets to 0:00 with the "no track" title,
     * blinking stops and the rows are redrawn.
     */
    private void refreshPlayback() {
        // The seek bar is looked up each time because onStop clears the field; a layout without
        // one skips the whole refresh.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int i;

                seekBar.setMax(audioService.getDuration());

                // A null titleView (after playTrack or onStop) makes statusText_ null, so the
                // now-playing text is read from the service; it is also re-read while the title
                // still shows "no track".
                String statusText_ = titleView != null ? statusText : null;
                if (statusText_ == null) {
                    setStatusText(audioService.getNowPlayingText());
                } else if (statusText_.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getNowPlayingText());
                }

                // A position of -1 shows 0:00 and an empty seek bar; otherwise the millisecond
                // position is formatted by TimeFormatter.
                i = audioService.getPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                i = audioService.getDuration();
                if (i != -1) {
                    setTotalTime(TimeFormatter.format(i));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
                    // Only user-made changes seek the service, and only when it plays this
                    // playlist; changes set by the code, such as ticker updates, leave playback
                    // alone.
                    if (changed && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // The pause button appears only when the service is playing.
            setPlayVisible(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the seek bar and current time from the service once a second and reposts itself only
     * while the service is playing. It stops when the service reference or the seek bar is gone.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int i = audioService.getPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file, accepting it only if younger than
     * maxAgeMs; 0 requires a fresh load. The reply comes as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.action.LOAD", null, this,
                Audio39288_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39288_playlist.json");
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.action.SAVE", null, this,
                Audio39288_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39288_playlist.json");
        // The manager reads the playlist to save from its static current playlist, so it is set
        // before the SAVE intent is sent.
        Audio39288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The pause button replaces play only when playback is running and the service holds this
     * playlist; whenever both buttons exist, exactly one of them is visible.
     */
    private void setPlayVisible(boolean playing) {
        boolean showPauseButton = false;
        if (playing) {
            showPauseButton = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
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
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            // SHUFFLE only changes the tint to primary and keeps whatever drawable is set;
            // SEQUENTIAL and other modes reset the shuffle drawable and use the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // The second color filter replaces the first, so ALL_TRACKS ends up tinted
                    // with primaryColor like ONE_TRACK, which is told apart by its own drawable.
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the shown text instead of queuing separate
     * toasts.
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
     * The view is looked up on first use and cached; with no such view in the layout the call does
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is stored even when no title view exists, so saved state and refreshPlayback still
     * see it.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Only acts once the time label has been looked up; the label is left visible after the timer
     * stops.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list no longer matches the activity's current list, the new one
                // is handed over only if it is the same playlist. The service's index is kept if
                // it still points at the playing item; otherwise the playing item is found in the
                // new list, first by item and then by URI.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show playing
                // or paused correctly after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /* BROADCAST RECEIVERS */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string. Each case sets the
                // buttons, blinking and position, and the rows are redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops blinking and resets the position to
                    // 0:00 while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayVisible(true);
                        stopBlink();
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
                        setCurrentTime("0:00");
                        setPlayVisible(false);
                        stopBlink();

                        // On stop, the title is blanked unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        refreshPlayback();
                        setPlayVisible(true);
                        stopBlink();
                        break;

                    case Paused:
                        setPlayVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The reported position is taken as milliseconds for the seek bar and time
                    // label; it defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes "no track". While the service is stopped and
                // the title shows something else, the text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String error_message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setStatusText(error_message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results are not shown to the user.
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's one,
     * takes the persisted modes, is synced into the service and shown. A missing saved playlist
     * triggers an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist p;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode playlistMode;
                boolean synchronize = false;

                // Computed before the playlist field is replaced below, so it compares the service
                // list with the old activity list; the service gets the new list too only if it
                // held nothing or that old list.
                if (audioService != null) {
                    Playlist p_service = audioService.getPlaylist();
                    synchronize = p_service == null || p_service.isSamePlaylist(playlist);
                }

                repeatMode = repeatMode();
                playlistMode = shuffleMode();

                p = Audio39288_PlaylistManager.getCurrentPlaylist();
                if (p == null) {
                    return;
                }

                playlist = p;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = playlistMode;

                syncServicePlaylist(playlist);

                updateAdapter();

                updateShuffleIcon(shuffleMode());
                updateRepeatIcon(repeatMode());

                // Saves the loaded playlist again through the manager.
                savePlaylist();

                if (synchronize) {
                    // synchronize can be true only when audioService was non-null above.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                }

                refreshPlayback();

                if (audioService != null) {
                    // Blinking resumes if the service is paused on the newly adopted playlist.
                    if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so build it by expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist p;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode playlistMode;
                boolean synchronize = false;

                if (audioService != null) {
                    Playlist p_service = audioService.getPlaylist();
                    synchronize = p_service == null || p_service.isSamePlaylist(playlist);
                }

                repeatMode = repeatMode();
                playlistMode = shuffleMode();

                p = Audio39288_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIcon(shuffleMode());
                    updateRepeatIcon(repeatMode());

                    if (synchronize) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefresh();
            }
            else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39288.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus s;
                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status string. Only an expansion error stops
                    // the refresh progress; save and load errors are left alone.
                    s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records for each playlist item in line with the files on disk and
     * with the service's current track, in the background. It returns whether anything changed, so
     * onPostExecute redraws the rows only then. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio39288 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needNotify = (Boolean)result;
            // A cancelled task, or one that reports no changes, leaves the list alone.
            if (!isCancelled() && needNotify && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service may be bound without playing this playlist.
                    boolean playlistSynced = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the active item when the service is on another
                    // playlist, so no row counts as active.
                    AudioItem activeItem = playlistSynced ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.isSameAs(activeItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem data = activity.cacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or its file is
                                // missing. A DOWNLOADED record without the flag gets the flag set
                                // if the file exists, and otherwise drops back to NONE.
                                if (data.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(data.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(data.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState status = data.state;
                                // With auto-download on, queued items start downloading if
                                // downloadable and not live. PLAYING or STREAMING marks on any row
                                // other than the active one are reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistSynced || !isActive)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The active row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistSynced && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-file flags are reconciled, and
                    // playing states are left unchanged.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem data = activity.cacheService.getCacheItem(uri);
                                if (data.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(data.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(data.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the Object result type; onPostExecute casts it back to Boolean.
            return new Boolean(dataChanged);
        }
    }
}
