/*
 * Shows a playlist of audio tracks with transport controls and drives playback through a bound
 * AudioService. The playlist is built directly from resource arrays, or it is loaded, expanded and
 * saved by Audio39297_PlaylistManager, which reports back through local broadcasts. onStart binds
 * the service and registers the broadcast receivers, and onStop undoes both, so the shared
 * audioService and playlist fields are valid only between those calls. Player state reaches the
 * controls through AudioServiceReceiver broadcasts and the once-a-second progressUpdater. Track
 * context menus start ringtone setting (after settings and storage permission steps), sharing,
 * cache downloads and a track-info dialog that background tasks fill in.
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
 * Music Player page with list of audio files
 */
public class Audio39297 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ContextMenuListener,
                                                           PlaylistAdapter.ItemClickListener {
    private static boolean adsEnabled = true;

    /**
     * Static, so every instance of this activity asks the same helper; isHelperEnabled passes it
     * this activity and the key "none".
     */
    private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();

    /**
     * Set by applyColors only when a real primary color arrives (not -1), then painted onto the
     * music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Inflated by onCreateDialog for TRACK_INFO and reused by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * The trackInfo* fields hold what the TRACK_INFO dialog shows. They are written by
     * showTrackInfo or the metadata listeners just before showDialog, and saved and restored
     * across recreation so the dialog can be filled again. An empty or null value makes
     * onPrepareDialog hide that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context-menu "Track info" action sets it before
     * showing GET_TRACK_INFO, and onPrepareDialog reads it there. Completion, cancel or error
     * clears it. It is saved under "GettingTrackInfo" so a retrieval in flight survives
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running retrieval task; cancelled in onDestroy and when the progress dialog is
     * cancelled, and set back to null when a result or error arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Marked volatile because TrackInfoDownloadListener.onError writes it and isNewHtml reads it.
     * A stream uri equal to this value is not queried again. Persisted under the key
     * "LastBad7Html", which onCreate reads back.
     */
    volatile String lastValidatedHtml;

    /**
     * True when the resource arrays describe a playlist that goes through the playlist manager
     * rather than a static one; onRestart and onStop only load, expand or save when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready;
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the progress when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the TRACK_INFO dialog is meant to be visible; cleared by its OK button or by
     * cancel, and checked by onPrepareDialog before it fills the view.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ListNames.getName to build fallback share text when no track text is available; -1
     * by default.
     */
    int selectedIndex = -1;

    /**
     * Ringtone request waiting on a permission step: type 1 ringtone, 2 notification, 3 alarm,
     * with the track index below. -1 in either field means nothing is pending. Every exit of the
     * permission flow resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Default tint until applyColorTheme resolves the toolbar theme colors; inactiveColor is the
     * tint for shuffle and repeat when those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. bindPending blocks a second bindService
     * while the first connection is still on its way. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;  // "set as ringtone" on the track context menu
    private boolean notificationEnabled = false;  // "set as notification sound" on the track context menu
    private boolean alarmEnabled = false;  // "set as alarm sound" on the track context menu
    private boolean shareEnabled = true;  // "share audio link" on the track context menu
    private boolean shareOptionEnabled = true;  // share button on the options menu
    /**
     * Toggled by each blinkTimer tick so the current time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is cleared
     * once used so it plays at most once.
     */
    private int autoPlayIndex = -1;


    /** Lifecycle **/

    @Override
    protected final boolean isHelperEnabled() {
        // Enabled state of the shared activity helper for this activity.
        return adGate.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39297_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the click listener to each control found, restores saved state,
     * and then chooses the playlist source: a manager load for expandable playlists, a static
     * playlist built from resource arrays, or nothing when the manager is already busy. Ends with
     * banner ads, the display rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio39297_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id they have in their own layout
            // instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // play button
        if (this.playButton == null) {
            // Kept in a field because setPlayButtonsVisible switches play and pause visibility on
            // every state change.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        // pause button
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // prev button
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // next button
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // shuffle
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // repeat
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setup recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on the adapter contents, so it can skip
        // re-measuring itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Becomes true when the track-info dialog was open or a retrieval was pending before
        // recreation; it changes the max age passed to the playlist load below.
        boolean showingTrackInfoSaved = false;

        // restore state
        if (savedInstanceState != null) {
            // Every key read here is written under the same name in onSaveInstanceState; renaming
            // one side alone loses that value.
            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;
            lastValidatedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A retrieval still in progress counts as showing track info, so the playlist load
            // below is requested with a max age of zero.
            if (pendingItem != null) {
                showingTrackInfoSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title text is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // what to autoplay
        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start. A recreated activity
        // (savedInstanceState present) does not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Requests are made only when the manager is idle, so a recreation during a load or
        // expansion does not start a second one.
        if (!Audio39297_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio39297_track_types,
                    R.array.Audio39297_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // try to load playlist
                long maxAgeMillis = !showingTrackInfo && !showingTrackInfoSaved ? 86400000L : 0L;
                this.requestPlaylistLoad(maxAgeMillis);
            } else {
                // Convert static playlist (inside apk) to a Playlist instance
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39297/playlist_341749_214224_39297";
                Playlist.PlaylistBuilder sourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio39297_track_files,
                        R.array.Audio39297_track_titles,
                        R.array.Audio39297_track_descriptions,
                        R.array.Audio39297_track_types);
                sourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                sourceBuilder.shuffleMode = this.getShuffleMode();
                sourceBuilder.repeatMode = this.getRepeatMode();
                sourceBuilder.ownerClassName = getClass().getName();
                this.playlist = sourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // The playlist manager is busy loading or expanding the playlist
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation playlistExpandable and needRefreshAction
                // were already restored from the bundle.
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio39297_track_types,
                        R.array.Audio39297_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Refresh progress is shown only while the manager is expanding, not while it is just
            // loading.
            if (Audio39297_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }

        // Volume keys adjust music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // banner ads
        LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Banner goes into contentAdLayout; refreshAds reloads into the same layout.
        AdManager.loadBanner(this, contentLayout);

        // store display rotation
        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            // getRotation returns one of the Surface.ROTATION_* constants.
            this.displayRotation = d.getRotation();
        }

        // -1 makes applyColorTheme take the color from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /** Apply color theme.
     * @param color color to apply, or -1 to use the toolbar theme color */
    private void applyColorTheme(int color) {
        // With -1, activeColor changes only when the theme attribute resolves (non-zero id);
        // otherwise the previous value stays, 0xDFFFFFFF at first.
        if (color == -1) {
            int idToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (idToolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, idToolbarTheme));
            }
        } else {
            this.activeColor = color;
        }

        // inactiveColor falls back to activeColor and is replaced by the theme's secondary color
        // when the toolbar theme exists.
        this.inactiveColor = this.activeColor;
        int idToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (idToolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, idToolbarTheme), this.activeColor);
        }

        // Play, pause, prev, next, title and both times get activeColor. Shuffle and repeat start
        // with inactiveColor until updateShuffleIcon and updateRepeatIcon tint them by their
        // current mode. Each view may be missing from the layout, so each is null-checked.
        View view;

        // play/pause
        view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // current track title
        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(this.activeColor);
        }

        // current time
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(this.activeColor);
        }

        // prev
        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // next
        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(this.activeColor);
        }
    }

    /**
     * A primary color of -1 leaves the controls background unchanged. The accent is passed on, so
     * an accent of -1 again falls back to the theme color.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        // background color of music controller
        if (primaryColor != -1) {
            this.controlsBackgroundColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyColorTheme(accentColor);
    }

    /** Get event category prefix. */
    private static String getEventPrefix() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService unless bound or binding, registers the three local receivers when they
     * are not yet registered, and then calls refreshControls, which shows the idle "no track"
     * state until the service connects. Each receiver is registered only while its field is null,
     * and onStop unregisters it and nulls the field, so a second onStart never registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to player service
        if (!this.serviceBound && !this.bindPending) {
            // Set before bindService so another onStart, or playTrack, does not bind again before
            // onServiceConnected runs.
            this.bindPending = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0 is the value this activity sends in every play and start request.
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // setup audio service receiver
        if (this.audioReceiver == null) {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // go to AudioServiceReceiver, which ignores TRACK_CHANGED.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // setup ringtone service receiver
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // setup playlist manager receiver
        if (this.playlistReceiver == null) {
            IntentFilter pmgrFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmgrFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.ERROR");
            pmgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, pmgrFilter);
            }
        }

        // update controls and refresh view
        this.refreshControls();
    }

    /**
     * For expandable playlists another activity may have changed the manager's status while this
     * one was stopped: EXPANDED triggers a fresh expansion request, SAVED triggers a load with a
     * one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // Another activity may have loaded or expanded this playlist
            // while this activity was stopped.
            PlaylistStatus status = Audio39297_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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

    /**
     * Stores the visible list position so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save the list position
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    /**
     * Teardown mirrors onStart. An expandable playlist is saved unless the manager is already
     * saving or expanding. A running cache sync is cancelled, the service is unbound, all three
     * receivers are unregistered, and refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is saving or expanding avoids a second request while
        // one is already running.
        if (this.playlistExpandable && !Audio39297_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // cancel(true) may interrupt the background thread; the task also checks isCancelled
        // between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulling trackTitleView makes refreshControls rewrite the title after restart. Nulling
        // seekBar ends the progressUpdater loop, which stops when seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshButton();
    }

    /**
     * A retrieval still running is cancelled so its listener does not run against a destroyed
     * activity. The blink timer is stopped so it no longer toggles the time view.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            // retrieval was in progress
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        // Only the reference is dropped here; the binding itself was released in onStop.
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Records that a non-configuration instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back. "GettingTrackInfo" is written only while a
     * retrieval is pending, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastValidatedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing and inflated;
        // otherwise the key is not written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /** Playlist handling **/

    /** Expands playlist by parsing all items. */
    private void expandPlaylist() {
        // Launch service to parse playlist; it broadcasts the status when finished.
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio39297_PlaylistManager.class);
        // create playlist before calling extras
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio39297/playlist_341749_214224_39297";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The empty playlist is handed to the manager through a static slot before the service
        // starts, so the EXPAND request finds it. The resource extras tell the manager which
        // arrays to parse, and the result returns as a PLAYLIST_EXPANDED broadcast handled by
        // PlaylistManagerReceiver.
        Audio39297_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39297_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39297_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39297_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39297_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39297_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager writes Audio39297_playlist.json itself, which
        // is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it,
        // or until onStop.
        this.showRefreshButton();
    }

    /** Refresh playlist view (for example, when new playlist is ready) */
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and swaps its playlist on later ones. It then
        // scrolls to the saved "listIndex" and, once both the playlist and the service exist,
        // starts any auto-play that is waiting.
        if (this.recyclerView == null) {
            // inflated layout not yet available
            return;
        }

        // The adapter is built once with this activity as context, context-menu listener and
        // item-click listener; later playlists go through setPlaylist, which keeps the same
        // adapter.
        if (this.recyclerView.getAdapter() == null) {
            // create adapter
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            this.playlist,
                            R.layout.audio_list_row_audio39297));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // restore scrolling position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by saveListPosition; 0 (the top) when nothing was saved.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // auto-play track if necessary
        if (this.playlist != null && this.audioService != null) {
            // An explicit autoPlayIndex takes precedence over autoPlayPending, which always plays
            // track 0.
            if (this.autoPlayIndex >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. For example, a service paused on this same
                // playlist keeps its place, and a playing service is never interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayIndex);
                }
                // Cleared whether or not it played, so the extra is tried only once.
                this.autoPlayIndex = -1;
            } else if (this.autoPlayPending) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            } else {
                // Nothing pending: returns before clearing autoPlayPending, which is already false
                // here.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes (no adapter position) are ignored.
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getEventPrefix();
        getString(R.string.Audio39297_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39297");
    }

    /** Plays the track at the given index. */
    private void playTrack(int index) {
        // The playlist cursor moves even when the service is not connected; the item itself comes
        // from the adapter, which must already exist.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this call assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // make sure the audio service can see this playlist
            this.audioService.setPlaylist(this.playlist);
            // start playing the track
            this.audioService.retryCount = 0;
            // Retry count and auto-resume are reset so the explicit play starts fresh; the service
            // receives the track index in TRACK_INDEX.
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(
                    this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the cached title view makes the next refreshControls write the now-playing
            // title again.
            this.trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // calls refreshControls.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(
                        intent,
                        this.playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // refresh view
                this.refreshControls();
            }
        }
    }

    /** getPlayerPrefs
     * @return A SharedPreferences instance (may be null). */
    private SharedPreferences getPlayerPrefs() {
        // Named preference file shared by setRepeatMode, setShuffleMode and the getters (keys
        // REPEAT_MODE and PLAYLIST_MODE), separate from the activity-private preferences that hold
        // the list position.
        String prefsName = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";
        return this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the activity playlist, the icon and the saved
     * preference, in that order, and then shows the toast if a non-empty message is given.
     * commit() writes the preference synchronously, so getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        // set mode in AudioService
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }

        // update mode in current playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }

        // update image button
        this.updateRepeatIcon(newRepeatMode);

        // update shared pref
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // show toast notification
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service playlist, updates the icon and the
     * preference, then shows the optional toast. For SEQUENTIAL only the mode fields change here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        // shuffle/unshuffle current playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            // Shuffling happens once on the activity playlist.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // also shuffle/unshuffle playlist in audio service
        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        // The service playlist is shuffled only when it is not already in the same order as the
        // activity playlist, or when the activity has none. When both refer to one object, the
        // shuffle above already applied and it is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update shuffle icon
        this.updateShuffleIcon(newShuffleMode);

        // update shared pref
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // show toast notification
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Preferences come first, with OFF as the default name. valueOf either returns a constant or
     * throws IllegalArgumentException for an unknown stored name, so the fallback to the playlist
     * or service mode runs only when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // check shared prefs first
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            // Example: a stored "ALL_TRACKS" yields RepeatMode.ALL_TRACKS; a missing key yields
            // OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // Check current playlist for repeat mode. If no playlist, then
            // check the audio service.
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else {
                mode = (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // check shared prefs first
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // Check current playlist for shuffle mode. If no playlist, then
            // check the audio service.
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                mode = (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return mode;
    }

    /** Saves list position for bookmark */
    private void saveListPosition() {
        // Nothing to save before onCreate has created the layout manager.
        if (this.layoutManager == null) {
            return;
        }
        // NO_POSITION (an empty list, or no row fully visible) is stored as 0.
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (this.playlist != null) {
                    // Playback state and current track are stored next to the scroll position in
                    // the same activity-private preferences.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** onCreateOptionsMenu
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu) */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When share is enabled it is forced into the action bar with its icon; otherwise it is
        // removed. The refresh item is kept only for expandable playlists, and a deferred progress
        // request is replayed now that the item exists.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshButton();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu creation finishes in the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * same preference-first getters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks "shuffle on".
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF and any other value check "repeat off".
                switch (repeatMode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** onOptionsItemSelected
     * @param item MenuItem that was selected
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem) */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result true means the item was handled here. The base handler also runs for unhandled
        // items and for the two shuffle items, which set result to false.
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.share:
            result = true;
            String text = "";
            // Share text preference order: the service's now-playing text (unless it equals
            // no_track) plus the uri of a remote item, then the playlist's current item through
            // buildShareText, then the list name. Example: now-playing "T" on a remote item gives
            // the listening_to text for "T", a space and the uri.
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildShareText(this.playlist.getCurrentItem());
            }
            // Last fallback when no other source produced text.
            if (text.length() == 0) {
                text = this.getString(R.string.listening_to, ListNames.getName(this, this.selectedIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            this.startActivity(intent);
            break;
        case R.id.refresh: // Refresh playlist
            result = true;
            this.saveListPosition();
            this.expandPlaylist();
            getEventPrefix();
            getString(R.string.Audio39297_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio39297");
            Analytics.trackEvent("Audio", "Refresh", null);
            break;
        case R.id.goto_current_track:
            result = true;
            // This item only ever shows the "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off: // Shuffle off
            // false here still applies the mode; it only lets super.onOptionsItemSelected run too.
            result = false;
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on: // shuffle on
            result = false;
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_all: // repeat all
            // Repeat items are handled only when a playlist exists; without one they fall through
            // to the base class.
            if (this.playlist != null) {
                result = true;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_off: // repeat off
            if (this.playlist != null) {
                result = true;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single: // repeat single
            if (this.playlist != null) {
                result = true;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.stop: // Stop
            result = true;
            if (this.audioService != null) {
                this.startService(
                        new Intent(this.audioService.getStopAction(),
                                   null, this, this.audioService.getClass()));
            }
            break;
        default:
            break;
        }
        // Handled items return true without calling the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and its playlist is the same playlist as the
     * activity's; broadcasts, seek and the prev/next routing all depend on this check.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Adds items whose group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and whose item id is the track index; onContextItemSelected decodes both. Invalid
     * indexes add nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = this.playlist.getItem(trackIndex);

        // Track info
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info appears only when the playlist returns an item for the index.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs a device with telephony; notification and alarm sounds do not.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and reads the track index from the item id. Every matched group
     * returns true, even when its feature flag is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a track index, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Groups 1 to 4 and 6 match the items added in onCreateItemContextMenu; the remaining
        // cases act on the same item-id-as-index rule.
        switch (groupId) {
        case 1: // Set as ringtone
            if (this.ringtoneEnabled) {
                // Make sure we have permission to write the system settings
                // before requesting storage access.
                if (this.canWriteSettings()) {
                    requestStorageThenSet(1, itemId);
                } else {
                    this.requestSettingsAccess(1, itemId);
                }
            }
            break;
        case 2: // Set as notification sound
            if (this.notificationEnabled) {
                if (this.canWriteSettings()) {
                    requestStorageThenSet(2, itemId);
                } else {
                    this.requestSettingsAccess(2, itemId);
                }
            }
            break;
        case 3: // Set as alarm sound
            if (this.alarmEnabled) {
                if (this.canWriteSettings()) {
                    requestStorageThenSet(3, itemId);
                } else {
                    this.requestSettingsAccess(3, itemId);
                }
            }
            break;
        case 4: // Share audio link
            if (this.shareEnabled) {
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.buildShareText(audioItem);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, ListNames.getName(this, this.selectedIndex));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
            }
            break;
        // Stop and pause act only when the service plays this playlist and the chosen row is its
        // current track, so pausing another row does nothing.
        case 17: // Stop
            if (this.audioService != null && this.playlist != null) {
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
            }
            break;
        case 16: // Pause
            if (this.audioService != null && this.playlist != null) {
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
            }
            break;
        case 15: // Play
            this.playTrack(itemId);
            getEventPrefix();
            getString(R.string.Audio39297_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39297");
            break;
        case 14: // Play
            this.playTrack(itemId);
            getEventPrefix();
            getString(R.string.Audio39297_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio39297");
            break;
        case 13: // Cancel download
            // Cancelling needs the bound cache service; without it nothing happens.
            if (this.playlist != null && this.cacheService != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 12: // Download
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                // Live streams and items that are not downloadable are ignored. With a bound cache
                // service the download starts directly; otherwise the cache service is started
                // with a DOWNLOAD intent that does not autoplay.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
            }
            break;
        case 11: // Stream
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Download with autoplay: the cache service fires the
                    // pending play intent when ready.
                    int autoPlayRequestId = IdGenerator.next();
                    // Local copy of the field, used for the playlist id extra.
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    // Play intent the cache service fires once enough of the file is available; it
                    // names the track and playlist, and it carries a pending load intent so the
                    // service can reload the saved playlist if it lost it.
                    Intent playIntent = new Intent(
                            "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                         playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio39297_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                    }
                    // Intent to load the playlist in case the audio service no longer has it
                    Intent loadIntent = Audio39297_PlaylistManager.createLoadIntent(this, "Audio39297_playlist.json");
                    // Each PendingIntent gets a new request code from IdGenerator; PendingIntents
                    // that differ only in extras are otherwise treated as the same one.
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // Create pending intent
                    PendingIntent pi = PendingIntent.getService(this, autoPlayRequestId, playIntent, 0);
                    // The autoplay PendingIntent goes either straight to the bound cache service
                    // or inside a DOWNLOAD intent with AUTOPLAY true.
                    if (pi != null) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, true, pi);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pi);
                            this.startService(intent);
                        }
                        getEventPrefix();
                        getString(R.string.Audio39297_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio39297");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 18: // Reset
            // When the row is the service's current track, playback seeks to 0 and the cached
            // progress resets. Otherwise only the cached progress resets, which needs the cache
            // service. The list is redrawn only when one of these happened.
            if (this.audioService != null && this.playlist != null) {
                boolean handled = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId)) {
                    // The service is playing the selected track: seek back to zero.
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    }
                    handled = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    handled = true;
                }
                if (handled) {
                    // Update the view
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Delete file
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    // Deleted through the bound service when present, otherwise through a DELETE
                    // intent to the cache service.
                    if (this.cacheService != null) {
                        this.cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
            }
            break;
        case 6: // Track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog, because onPrepareDialog for
                    // GET_TRACK_INFO reads it to start the retrieval.
                    this.pendingItem = audioItem;
                    this.showDialog(GET_TRACK_INFO);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every matched case ends here as handled.
        return true;
    }

    /**
     * Stores the pending request first so each later callback can finish it. Without storage
     * permission it either shows a rationale (after an earlier denial) or asks directly, using the
     * request type as the request code so onRequestPermissionsResult cases 1 to 3 map back to it.
     * With permission it sets the sound at once and clears the pending values.
     */
    private void requestStorageThenSet(int requestType, int trackIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns GRANTED on older platforms where the permission is granted
        // at install.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission to save files - permission required
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog if permission was already denied
                this.showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: // Allow
                                    // onRequestPermissionsResult retries setRingtone.
                                    ActivityCompat.requestPermissions(
                                            Audio39297.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE: // Cancel button
                                default:
                                    // Cancel, or any other button value, drops the pending
                                    // request.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request storage permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permissions OK - set ringtone value
            switch (requestType) {
            case 1: // Set as ringtone
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Set as notification sound
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Set as alarm sound
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Pending values are cleared after a direct set so a later onActivityResult does not
            // repeat it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Show permission rationale dialog. */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by its which argument;
        // back or an outside tap goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the ringtone types that requestStorageThenSet used. An empty
     * grantResults, as for an interrupted request, means no retry. Pending values are cleared for
     * every request code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: // Set as ringtone
            // Retry set ringtone if request granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // Set as notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // Set as alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /** Request permission to write the system settings. The onActivityResult
     * callback retries the request if permission was granted.
     * @param requestType kind of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex index of track in playlist. */
    private void requestSettingsAccess(final int requestType, final int trackIndex) {
        // The pending request is stored before the dialog so onActivityResult can continue it
        // after the settings screen returns.
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = trackIndex;
        // Explain to the user why we need the permission.
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionRationale(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the system "modify system settings" screen for this package.
                            intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                            // Request code 50 is matched by onActivityResult.
                            Audio39297.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** @return true if we can write to the system settings, false otherwise */
    private boolean canWriteSettings() {
        // Before Android M writing settings needs no runtime grant, so the result is true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the task and pending item at once, then posts the UI work to the main thread. There
     * it removes the progress dialog, builds the title and the shoutcast text, blanks artist,
     * album and year, and shows TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo sci) {
        this.metadataTask = null;
        this.pendingItem = null;
        // mainHandler is final and created with the field, so the post always happens.
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio39297.this.removeDialog(GET_TRACK_INFO);
                    // != compares references, so only the exact instance returned by
                    // ShoutcastInfo.empty() counts as "no data".
                    if (sci != null && sci != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Station" with song "Song" gives "Station", two line
                        // separators, then "Song"; an empty song title leaves just "Station".
                        if (sci.getSongTitle().length() > 0) {
                            Audio39297.this.trackInfoTitle = item.title
                                    + newline + newline + sci.getSongTitle();
                        } else {
                            Audio39297.this.trackInfoTitle = item.title;
                        }
                        // Five lines joined by the system line separator: online when status is
                        // non-zero, otherwise offline; then current/unique listeners, peak, max
                        // and bitrate, each formatted from a string resource.
                        Audio39297.this.trackInfoShoutcast = Audio39297.this.getString(sci.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + Audio39297.this.getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(sci.currentListeners), Integer.valueOf(sci.uniqueListeners))
                                + newline
                                + Audio39297.this.getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(sci.peakListeners))
                                + newline
                                + Audio39297.this.getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(sci.maxListeners))
                                + newline
                                + Audio39297.this.getString(R.string.metadata_bitrate,
                                    Integer.valueOf(sci.bitrate));
                    } else {
                        Audio39297.this.trackInfoTitle = item.title;
                        Audio39297.this.trackInfoShoutcast = "";
                    }
                    // A stream has no artist, album or year. onPrepareDialog therefore hides those
                    // sections.
                    Audio39297.this.trackInfoArtist = "";
                    Audio39297.this.trackInfoAlbum = "";
                    Audio39297.this.trackInfoYear = "";
                    // Description always comes from the playlist item, not from the stream.
                    Audio39297.this.trackInfoDescription = item.description;
                    Audio39297.this.trackInfoScrollY = 0;
                    Audio39297.this.showingTrackInfo = true;
                    Audio39297.this.showDialog(TRACK_INFO);
                    // The analytics label depends on whether the uri differs from the last stored
                    // error text.
                    if (Audio39297.this.isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastValidatedHtml. Example: while
     * lastValidatedHtml is null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastValidatedHtml);
    }

    /**
     * Connects StreamInfoTask results to the activity. It holds strong references to the activity
     * and item for the life of the task.
     */
    static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {

        final Audio39297 activity;
        final AudioItem item;

        TrackInfoDownloadListener (Audio39297 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Only numBytes -3 and -1 store the text, so a later isNewHtml call with an equal string
         * returns false and the stream query is skipped.
         */
        @Override
        public final void onError(String html, int numBytes) {
            // Keep the text for the two error codes
            if (numBytes == -3 || numBytes == -1)
                activity.lastValidatedHtml = html;
        }

        /**
         * A result goes through showTrackInfo, which posts the UI update to the main handler.
         */
        @Override
        public final void onTrackInfo(ShoutcastInfo result) {
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Connects AssetInfoTask and FileInfoTask results to the activity; it works on dialogs 3 and 2
     * directly rather than posting.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
        final Audio39297 activity;
        final AudioItem item;

        TrackInfoMetadataListener (Audio39297 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * The literal 3 is GET_TRACK_INFO and 2 is TRACK_INFO; these must stay equal to the
         * constants below.
         */
        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            activity.removeDialog(3);
            activity.metadataTask = null;
            activity.trackInfoTitle = item.title;
            // Null metadata leaves artist, album and year empty, which hides those sections in the
            // dialog.
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingItem = null;
            activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when the asset file cannot be opened; it still shows the dialog, with only the item's
     * title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio39297 activity;
        final AudioItem item;

        TrackInfoErrorRunnable (Audio39297 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {

            // 3 and 2 are the GET_TRACK_INFO and TRACK_INFO ids.
            activity.removeDialog(3);

            activity.metadataTask = null;
            activity.pendingItem = null;

            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when GET_TRACK_INFO is prepared with no pending item; it takes the progress dialog
     * down again and reports the failure.
     */
    static final class TrackInfoToastRunnable implements Runnable {
        final Audio39297 activity;

        TrackInfoToastRunnable (Audio39297 activity) {
            this.activity = activity;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed-dialog ids used with showDialog and removeDialog; the nested listener classes use
     * the same values as the literals 2 and 3.
     */
    private static final int TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * Managed dialogs are created once per id and then reused, with onPrepareDialog running before
     * each showing. removeDialog discards the instance so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its child views.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface arg0, int arg1) {
                    Audio39297.this.showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg0) {
                    Audio39297.this.showingTrackInfo = false;
                }
            })
            .create();
            break;
        // Indeterminate progress shown while track info is fetched; cancelling it with back is the
        // user's way to abort.
        case GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg0) {
                    // Cancellation clears state only when a task is running; if none is running,
                    // pendingItem is left as it was.
                    if (Audio39297.this.metadataTask != null) {
                        Audio39297.this.metadataTask.cancel(true);
                        Audio39297.this.metadataTask = null;
                        Audio39297.this.pendingItem = null;
                        Audio39297.this.removeDialog(GET_TRACK_INFO);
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
     * TRACK_INFO: fills the dialog from the trackInfo* fields. GET_TRACK_INFO: starts the
     * retrieval for pendingItem. Because preparation runs on every showDialog, each showing of
     * GET_TRACK_INFO starts a new retrieval.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO:
            // A recreated dialog is not filled unless showingTrackInfo was restored as true.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                } else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider line and text when the value is non-empty and hides all three otherwise. For
            // example, a stream gets empty artist, album and year, so only title, shoutcast and
            // description remain.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout; scrolling earlier, before the
                        // text is measured, would not reach trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            break;
        case GET_TRACK_INFO:
            // The item is read once into a final local that the inner listener can capture.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Streams are queried over the network by StreamInfoTask. Assets and files are
                // read locally by AssetInfoTask or FileInfoTask. Every path ends in the track info
                // dialog, or in removing this dialog with a toast when there is no item.
                if (item.type.isLiveStream()) {
                    // Stream - get shoutcast live track info from url
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Retrieve local file track info from asset or file
                    this.pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo info) {
                            Audio39297.this.showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new TrackInfoMetadataListener(this, item));
                        this.metadataTask = task;
                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when there is
                            // one: uri "t.mp3" with folder "audio" opens "audio/t.mp3"; a null or
                            // empty folder leaves the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be found or opened
                            // (for example a compressed asset); the catch below handles that.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset local items are read by path from the item's uri.
                        FileInfoTask task = new FileInfoTask(new TrackInfoMetadataListener(this, item));
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item on which to act
                if (this.mainHandler != null) {
                    // With no pending item, for example after the item was cleared by
                    // cancellation, the progress dialog is taken down again with a toast instead of
                    // staying open.
                    this.mainHandler.post(new TrackInfoToastRunnable(this));
                }
                // Logged whenever the dialog is prepared without a pending item.
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Only request code 50 is handled, and it is decided by canWriteSettings rather than by
     * resultCode. With the grant in place and a complete pending request, the flow goes on to the
     * storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
        case 50: // settings permission request
            if (this.canWriteSettings()) {
                // Both pending values must be set; a partial request is dropped silently.
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                // Access denied - clear pending ringtone type
                // and pending track index variables.
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /** Sets ringtone using the SetRingtoneService.
     * @param trackIndex index of the track in the playlist
     * @param type ringtone type (RingtoneManager.TYPE_RINGTONE for ringtone,
     * TYPE_NOTIFICATION for notification tone, TYPE_ALARM for alarm tone. */
    private void setRingtone(int trackIndex, int type) {
        // check for external storage before setting ringtone
        String state = Environment.getExternalStorageState();
        // Needs mounted external storage, a playlist and a valid index. Live streams are refused,
        // and ringtones are refused on devices without telephony. Otherwise SetRingtoneService
        // gets the item, the playlist folder and the type, and it answers through the RINGTONE_SET
        // or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ?
                        (AudioItem) this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // streams cannot be saved locally
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available - unable to set ringtone
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings; setRingtone's callers here pass
     * only those three, and any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /** Build share text that provides title, description, and uri to an item.
     * @param item AudioItem to share.
     * @return Default share text string. */
    private String buildShareText(AudioItem item) {
        // Builds "title (artist, album, year)" using only the parts that are present, appends the
        // uri for remote items, and falls back to the bare uri when there is no title. Example:
        // title "T", artist "A", album "B" gives "T (A, B)"; title "T" with only an album "B"
        // gives "T (B)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the uri follows a space: "T (A) " plus the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the uri alone is used when non-empty; otherwise the text stays
                // "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even for a null item.
        return this.getString(R.string.listening_to, text);
    }

    /** Handles clicks on the player controls
     * @see android.view.View.OnClickListener#onClick(android.view.View) */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id across the control buttons wired in onCreate.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity playlist to the service first, then asks to play the playlist's
        // current index, or 0 when there is no playlist.
        if (id == R.id.play) { // Play
            if (this.audioService != null) {
                // make sure the audio service can see this playlist
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(
                        this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass());
                int index = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventPrefix();
                getString(R.string.Audio39297_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39297");
            }
        } else if (id == R.id.pause) {  // Pause
            if (this.audioService != null) {
                this.startService(
                        new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {  // Stop
            if (this.audioService != null) {
                this.startService(
                        new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {  // Prev
            // Prev and next go through the service only when it plays this playlist. Otherwise the
            // activity playlist's cursor moves locally and the list is redrawn to show the new
            // current row.
            if (this.isPlaylistActive()) {
                this.startService(
                        new Intent(this.audioService.getPreviousAction(),
                                null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {  // Next
            if (this.isPlaylistActive()) {
                this.startService(
                        new Intent(this.audioService.getNextAction(),
                                null, this, this.audioService.getClass()));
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE using the preference-backed mode.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // shuffle on
                this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                // shuffle off
                this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
            case ALL_TRACKS:
                this.setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        this.getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                this.setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        this.getString(R.string.repeating_all_songs));
                break;
            case OFF:
                this.setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        this.getString(R.string.repeating_current_song));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Restart refresh progress animation, or remember to start it once
     * the menu item becomes available.
     */
    private void showRefreshButton() {
        // Expanding the refresh item's action view shows the progress view. When the item does not
        // exist yet, the request is remembered and onCreateOptionsMenu replays it.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always drops any deferred request.
     */
    private void hideRefreshButton() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Seek bar, times, title, buttons and the seek listener are brought into line with the
     * service. When the service is missing or on another playlist, everything resets to the idle
     * "no track" state.
     */
    private void refreshControls() {
        // Looked up again on every call because onStop nulls the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Idle branch: disabled bar, zero times, the "no track" title, play button shown,
            // blink stopped, list redrawn.
            if (this.audioService == null || !this.isPlaylistActive()) {
                // disable seek bar and set defaults

                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayButtonsVisible(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.showCurrentTime();

                // refresh view
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Active branch: the bar's max is the service duration, so progress values share
                // its units with getPosition.
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // set title if not already set (or if set to "no track")
                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        // The title is rewritten only when the view was dropped, no status exists,
                        // or the status is "no track", so an error or stream text already shown
                        // survives.
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    // set current time
                    int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // set total time
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        this.setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop only while playing; the loop
                    // reschedules itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh and replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only on this playlist; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Pause is shown while playing, play otherwise.
                this.setPlayButtonsVisible(this.audioService.isPlaying());
            }
        }
    }

    /** Request that the local playlist be loaded (or downloaded/expanded if
     * necessary).
     * @param maxAgeMillis maximum age of the playlist in milliseconds. */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver request an expansion.
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.LOAD", null,
                this, Audio39297_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39297_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /** Saves the current playlist through the playlist manager. */
    private void savePlaylist() {
        // Request service to save playlist
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.action.SAVE",
                null, this, Audio39297_PlaylistManager.class);
        // The playlist is handed over through the manager's static slot just before the SAVE
        // request, so the service saves this instance to the named file.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39297_playlist.json");
        // Share playlist with PlaylistManager
        Audio39297_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // Counts as playing only when the service plays this playlist, so another list's playback
        // still shows the play button here.
        isPlaying = isPlaying && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with activeColor; SEQUENTIAL and any other value
     * restore the shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (newShuffleMode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and
     * differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newRepeatMode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            // The later setColorFilter replaces the earlier one, so the icon ends up tinted with
            // activeColor.
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the shown text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * The view is looked up lazily and cached; with no such view in the layout the text is
     * dropped.
     */
    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Last text given to setTrackTitleText, kept even if no view exists. It is saved and restored
     * as "StatusText" and compared with the "no track" string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    /**
     * statusText is recorded before the view lookup so the state stays right when the layout has
     * no title view.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Ends any blinking and leaves the current time visible; nothing happens until the time view
     * has been looked up once.
     */
    private void showCurrentTime() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** True if the cache service has a file at the given cache path. */
    private boolean hasCachedFile(String path) {
        // True only for a non-empty cache path whose file, as resolved by the cache service,
        // exists on disk.
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getFilePath(path)).exists();
    }

    /** Hands the given playlist to the audio service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Brings the service's current track over into the new playlist. If the service holds a
        // different playlist altogether, it returns without changing the service. Otherwise it
        // copies the playback state and hands the new playlist to the service. With no service
        // playlist it simply hands the new one over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static Playlist.sync() runs before the comparisons below.
                Playlist.sync();
                // Callers assign this.playlist to newPlaylist first, so this compares the service
                // playlist with the new one.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different playlist leaves the service alone; the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item is the service's
                    // current item. Otherwise the current item is searched in the new playlist, by
                    // item and then by uri. Example: service index -1 while playing X, with X at
                    // position 6 of the new list, gives current index 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list shows play or
                // pause correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Retries restart at zero with the new playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        // Activity type string reported to the base class.
        return "Audio";
    }

    /** Called when the connection to the audio service is established. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, starts blinking when the
        // service is paused on this playlist, reconciles playlists, runs any pending auto-play,
        // and sets the shuffle and repeat icons.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef is dereferenced with get(), so audioService may be null if the reference
            // is empty; the later checks guard against that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            // The blinking time is started when the service is paused on this playlist.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Paused on this playlist is shown by blinking the current time.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (Audio39297.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this playlist and it is not empty, the
                    // activity adopts the service's instance, so both share one object and one
                    // current index.
                    if (Audio39297.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio39297.this.playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, gets the activity's; a
                    // non-empty different playlist is left untouched.
                    audioService.setPlaylist(Audio39297.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index wins over autoPlayPending; both are cleared after playing so
                // nothing replays on the next connection.
                if (autoPlayIndex >= 0) {
                    // Attempt to autoplay track at given index
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the preference-backed modes whether or not the playlist was exchanged.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Called when the connection to the audio cache service is established. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to the shared "audio_cache.dat" and merges the per-activity
        // "Audio39297_cache.dat" into it, in that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39297_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped with the connection.
            metadataLoader = null;
        }
    };

    /**
     * Reconciles cache records for every playlist item with the files on disk and the service's
     * playback state in the background. doInBackground returns true if any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it with no check.
         */
        Audio39297 activity;

        @Override
        protected final void onCancelled() {}

        /**
         * Needs both a playlist and a cache service; otherwise it returns false and changes
         * nothing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean invalidated = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The playing item is only looked up when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in and no row counts as playing.
                    boolean playingPlaylistMatch = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = (playingPlaylistMatch ?
                            this.activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean playing = audioItem.isSameAs(playingItem);
                        // Untracked uris skip the file checks and go straight to the playing-state
                        // update below.
                        if (this.activity.cacheService.isTracked(uri)) {
                            CacheItem item = this.activity.cacheService.getCacheItem(uri);
                            // A cached record loses its flag when caching is off or its file is
                            // gone. A DOWNLOADED record becomes NONE in that case and gets the
                            // cached flag when the file is present.
                            if (item.cached) {
                                if (!useCache || !this.activity.hasCachedFile(item.fileName)) {
                                    this.activity.cacheService.setFlag(uri, false);
                                    invalidated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!useCache || !this.activity.hasCachedFile(item.fileName)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    invalidated = true;
                                } else {
                                    this.activity.cacheService.setFlag(uri, true);
                                    invalidated = true;
                                }
                            }
                            CacheItem.CacheState state = item.state;
                            // With auto-download on, QUEUED records start downloading, except live
                            // streams and items that are not downloadable.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the track the service is playing on this playlist.
                                if (!playingPlaylistMatch || !playing) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    invalidated = true;
                                }
                            }
                        }
                        // The row the service plays gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused; a stopped service changes nothing here.
                        if (playingPlaylistMatch && playing) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                invalidated = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                invalidated = true;
                            }
                        }
                    }
                } else {
                    // AudioService is not running
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (this.activity.cacheService.isTracked(uri)) {
                            CacheItem item = this.activity.cacheService.getCacheItem(uri);
                            // Without a service only the file checks run. Records that need no
                            // change hit continue, so they do not set invalidated.
                            if (item.cached) {
                                if (!useCache || !this.activity.hasCachedFile(item.fileName)) {
                                    this.activity.cacheService.setFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!useCache || !this.activity.hasCachedFile(item.fileName)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    this.activity.cacheService.setFlag(uri, true);
                                }
                            } else {
                                continue;
                            }
                            invalidated = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The result is boxed because AsyncTask is used without type parameters.
            return new Boolean(invalidated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidated = (Boolean) result;
            // A cancelled task, an unchanged result or a missing list view skips the redraw.
            if (!this.isCancelled() && invalidated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles service broadcasts only while the service plays this playlist, so playback of
     * another list never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            // STATE_CHANGED carries the state's enum name; valueOf throws for a name that is not a
            // PlaybackState constant.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing: shows the now-playing text and the pause button, stops blinking and
                // resets the time to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    setPlayButtonsVisible(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshControls();
                    setPlayButtonsVisible(true);
                    showCurrentTime();
                    break;
                // Paused: shows play and starts blinking the current time.
                case Paused:
                    setPlayButtonsVisible(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                // Stopped: resets position and buttons, and blanks the title unless it already
                // reads "no track".
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) Audio39297.this.findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    setPlayButtonsVisible(false);
                    showCurrentTime();
                    if (statusText != null && !statusText.equals(Audio39297.this.getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While stopped, a title other than "no track"
                // is blanked instead of being replaced.
                if (text == null || text.length() == 0) {
                    text = Audio39297.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(Audio39297.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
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

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new playlist with the
     * current modes, sync it with the service and refresh the list and icons. NOT_LOADED asks for
     * an expansion, and an ERROR_EXPANDING status hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Order matters: updatePlaylist and both modes are read while this.playlist is still
            // the old instance, before the assignment below.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service's playlist only if it is running and uses
                // no playlist or one that matches the current playlist.
                boolean updatePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Audio39297.this.playlist));

                // Copy repeat and shuffle mode from old playlist to new
                Playlist.RepeatMode repeatMode = Audio39297.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39297.this.getShuffleMode();

                // Get the newly loaded playlist
                Playlist playlist = Audio39297_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves everything as it was.
                if (playlist != null) {

                    // Set playlist
                    Audio39297.this.playlist = playlist;

                    // Sync playlist with activity shuffle or repeat choice
                    Audio39297.this.playlist.repeatMode = repeatMode;
                    Audio39297.this.playlist.shuffleMode = shuffleMode;
                    // Sync runs after the modes are copied, so the service receives a playlist
                    // with the user's shuffle and repeat choice.
                    Audio39297.this.syncServicePlaylist(Audio39297.this.playlist);

                    Audio39297.this.refreshPlaylistView();

                    // Update the shuffle/repeat icons
                    Audio39297.this.updateShuffleIcon(Audio39297.this.getShuffleMode());
                    Audio39297.this.updateRepeatIcon(Audio39297.this.getRepeatMode());

                    // The loaded playlist, now in sync with the service, is written back through
                    // the manager.
                    Audio39297.this.savePlaylist();
                    if (updatePlaylist) {
                        Audio39297.this.audioService.setPlaylist(Audio39297.this.playlist);
                        Audio39297.this.audioService.retryCount = 0;
                    }

                    Audio39297.this.refreshControls();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Cannot load cached playlist, so expand it.
                Audio39297.this.expandPlaylist();

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as the LOADED branch but without savePlaylist, since expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean updatePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Audio39297.this.playlist));

                // Copy repeat and shuffle mode from old playlist to new
                Playlist.RepeatMode repeatMode = Audio39297.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio39297.this.getShuffleMode();

                // Get the newly expanded playlist
                Playlist playlist = Audio39297_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    // Set playlist
                    Audio39297.this.playlist = playlist;

                    // Sync playlist with activity shuffle or repeat choice
                    Audio39297.this.playlist.repeatMode = repeatMode;
                    Audio39297.this.playlist.shuffleMode = shuffleMode;
                    Audio39297.this.syncServicePlaylist(Audio39297.this.playlist);

                    Audio39297.this.refreshPlaylistView();

                    // Update the shuffle/repeat icons
                    Audio39297.this.updateShuffleIcon(Audio39297.this.getShuffleMode());
                    Audio39297.this.updateRepeatIcon(Audio39297.this.getRepeatMode());

                    if (updatePlaylist) {
                        Audio39297.this.audioService.setPlaylist(Audio39297.this.playlist);
                        Audio39297.this.audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                Audio39297.this.hideRefreshButton();

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39297.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws for a name that is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect, hiding the refresh progress; loading and
                    // saving errors are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio39297.this.hideRefreshButton();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Updates the seek bar progress every second while the track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends when the service or the seek bar is gone (onStop nulls seekBar) or
            // when playback is no longer playing.
            if (Audio39297.this.audioService != null && Audio39297.this.seekBar != null) {
                int pos = Audio39297.this.audioService.getPosition();
                if (pos != -1) {
                    Audio39297.this.seekBar.setProgress(pos);
                    Audio39297.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio39297.this.seekBar.setProgress(pos);
                    Audio39297.this.setCurrentTimeText("0:00");
                }
                // Reschedules itself every 1000 ms only while playing; refreshControls starts it
                // again on the next playing state.
                if (Audio39297.this.audioService.isPlaying()) {
                    Audio39297.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between VISIBLE and INVISIBLE; INVISIBLE keeps its
     * layout space, so the controls do not shift. It is started on pause and stopped by
     * showCurrentTime and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing, and blinkVisible is not
            // toggled.
            if (Audio39297.this.currentTimeView == null) { return; }
            if (Audio39297.this.blinkVisible) {
                Audio39297.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Audio39297.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag flips after each tick, so the view alternates on successive ticks.
            Audio39297.this.blinkVisible = !Audio39297.this.blinkVisible;
        }
    });

    @Override
    protected void onUserLeaveHint() {
    }
}
