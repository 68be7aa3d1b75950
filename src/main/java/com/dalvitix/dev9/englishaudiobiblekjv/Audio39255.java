/*
 * Runs an audio playlist screen that builds its track list in one of two ways: directly from four
 * parallel resource arrays, or, when those arrays call for expansion, through a playlist manager
 * service that loads, expands and saves a JSON file and reports back by local broadcast. The
 * screen binds to AudioService in onStart and unbinds in onStop, and most playback requests need
 * the audioService reference that only onServiceConnected sets. Receivers registered in onStart
 * turn service and playlist broadcasts into seek bar, title and play/pause updates. Context menu
 * choices route to playback, cache, sharing, sound-setting and track-info flows; the last two are
 * chained through permission prompts and managed dialogs that survive recreation through saved
 * state.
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
import java.util.Map;

/**
 * The activity is the click listener for every control button and the adapter's item and
 * context-menu listener, so row taps and long presses created by PlaylistAdapter come back into
 * onItemClick and onCreateItemContextMenu here.
 */
public class Audio39255 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog. The static helper classes at the end
     * call removeDialog(3) and showDialog(2) with literal numbers, so these values must stay 2 and
     * 3 or the helpers will open and close the wrong dialogs.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean firstRun = true;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Both sides must use
     * the same constant; the stored strings are what end up in the bundle, so changing one breaks
     * restoring state from a bundle written under the old string.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String INSTANCE_PENDING_AUDIO_ITEM = "GettingTrackInfo";
    private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";

    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private int toolbarBackground;
    /**
     * Starting tint for the controls. applyThemeColors replaces it only when a toolbar theme
     * attribute resolves or an explicit color is passed. accentColor starts with the same value
     * and is recomputed from primaryColor each time applyThemeColors runs.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Shared by every instance because it is static; isHelperEnabled asks it with the "none" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39255_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy, but not in
     * onStop or onServiceDisconnected. Binding is asynchronous, so every playback path checks it
     * for null before use.
     */
    private AudioService audioService;

    private MetadataLoader metadataLoader;

    /**
     * Scroll offset of the info dialog's ScrollView. It is read from the live view in
     * onSaveInstanceState and applied again in onPrepareDialog after a recreation; fresh info
     * resets it to 0.
     */
    int trackInfoScrollY = 0;
    boolean showingTrackInfo = false;
    /**
     * Text shown by the track info dialog. applyTrackInfo or the static helpers fill these fields
     * before showDialog(SHOW_TRACK_INFO_DIALOG), onPrepareDialog reads them, and they are saved so
     * a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. The context menu sets it before the progress dialog opens,
     * onPrepareDialog reads it to start the fetch, and every completion, error or cancel path
     * clears it. Its presence in saved state makes onCreate treat the start as resuming.
     */
    AudioItem pendingItem;
    /**
     * The running background fetch for track info, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info fetch returned status 0. isNewTrackInfo compares
     * against it, so a repeat request for that same stream skips the network task and shows the
     * item's own title and description only.
     */
    volatile String lastBad7Html;

    /**
     * needRefresh decides whether the options menu keeps the refresh item. playlistExpandable
     * records whether the track arrays must go through the playlist manager.
     * startProgressWhenReady remembers a showRefresh call made before the menu item existed.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;

    /**
     * Found in onCreateOptionsMenu only while needRefresh is true. showRefresh and hideRefresh
     * expand and collapse its action view while an expansion runs; a null value turns those calls
     * into flag updates.
     */
    private MenuItem refreshItem;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * serviceBinding marks a bindService call in flight so onStart does not bind a second time.
     * serviceBound turns true in onServiceConnected. onStop resets both after unbinding, which
     * lets the next onStart bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers. With these initial values
     * only sharing is offered, and no shown code changes them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu instead of showing it
     * as an action.
     */
    private boolean shareItemVisible = true;
    /**
     * Last text passed to setTitleText, even when no title view was found. It is saved and
     * restored, and the receivers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;

    private Playlist currentPlaylist;

    private boolean configChanging;

    /**
     * When set, the next point where both the playlist and the service are ready plays track 0; it
     * is cleared after use and set false in onCreate.
     */
    private boolean playFirstTrack;
    /**
     * Created on the thread that creates the activity. Task callbacks post dialog changes through
     * it so that removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;

    private PlayerType playerType = PlayerType.STREAM;

    private boolean blinkState = false;

    /**
     * Index handed to ListNames.getName when share text falls back to a list name; it starts at
     * -1.
     */
    int trackIndex = -1;
    /**
     * Taken from the "AutoPlayTrack" extra on a fresh start only. It is played once, by whichever
     * of updateList or onServiceConnected finds both the playlist and the service ready first,
     * then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Sound request waiting on a permission prompt or the write-settings screen: the type is 1 for
     * ringtone, 2 for notification and 3 for alarm, plus the track index. -1 in either field means
     * no request is pending.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    private int displayRotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection. While it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Always returns "audio_event"; the call sites discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39255_activity_title);

        // Inflates the control bar into the stub. setInflatedId(-1) keeps the inflated root's own
        // id instead of giving it a new one. The stub is hidden if inflation yields nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayingIndicator toggles their visibility
        // later; prev, next, shuffle and repeat are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used without a null check.
        // setHasFixedSize lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // resuming is true when the saved state shows the info dialog or holds a pending item. In
        // that case the playlist file is loaded with a max age of 0 below, instead of one day.
        boolean resuming = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            resuming = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString(INSTANCE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(INSTANCE_PENDING_AUDIO_ITEM);
            if (pendingItem != null) {
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            // The restored title is pushed to the view at once so the control bar does not flash
            // the default text before the service reconnects.
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        // Extras are read only on a fresh start. After a recreation autoPlayIndex stays -1, so
        // rotating the screen does not replay the requested track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrack = false;

        // When the playlist manager is already loading or expanding, no new request is sent and
        // this instance waits for its broadcast. Expandability is computed here only on a fresh
        // start; after a recreation the restored flags already hold it.
        if (Audio39255_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39255_track_types, R.array.Audio39255_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio39255_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        } else {
            // An expandable list is loaded from the saved JSON file by the manager, and the result
            // arrives in PlaylistManagerReceiver. maxAge is one day, 24*60*60*1000 = 86,400,000
            // ms, or 0 when a dialog is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39255_track_types, R.array.Audio39255_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (showingTrackInfo || resuming) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays, gets the stored shuffle and repeat modes, and is
                // shown at once through updateList.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio39255/playlist_341749_214224_39255";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(
                        this,
                        R.array.Audio39255_track_files,
                        R.array.Audio39255_track_titles,
                        R.array.Audio39255_track_descriptions,
                        R.array.Audio39255_track_types
                        );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                currentPlaylist = resourceBuilder.build();
                updateList();
            }
        }

        // Set the volume control stream type to change the audio and not ringer volume
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation; the display can be null, in which case the field keeps
        // -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme instead of
        // using an explicit color.
        this.applyThemeColors(-1);
    }

    /**
     * With -1, the primary color comes from the toolbar theme when that attribute resolves to a
     * non-zero resource; otherwise the field keeps its previous value. Any other argument is used
     * as the color itself. The accent starts equal to the primary and becomes the theme's
     * secondary color, derived from the primary, when a toolbar theme exists.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = themeColor;
        }
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Play, pause, prev, next and the time texts take the primary color. The shuffle and
        // repeat indicators take the accent, which updateShuffleIcon and updateRepeatIcon swap for
        // the primary while a mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(int useThemeColor, int toolbarTextColor) {
        // -1 leaves the control bar background untouched. The text color is always forwarded to
        // applyThemeColors, where -1 again means the theme default.
        if (useThemeColor != -1) {
            this.toolbarBackground = useThemeColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarBackground);
            }
        }
        this.applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed each start so that a preference change made while the screen was stopped takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 0x0001 /* Context.BIND_AUTO_CREATE */);
        }
        // Each receiver is registered only while its field is null, mirroring onStop, which nulls
        // the field after unregistering. This keeps a receiver from being registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from whatever audioService already holds, which may be left over from
        // before onStop. onServiceConnected calls this again once binding completes.
        updateControls();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists react. An EXPANDED status reruns expansion, and a SAVED status
        // reloads the file with a one-day max age; any other status leaves the current list as it
        // is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39255_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Saves the scroll row, playback state and current index each time the screen leaves the
        // foreground; updateList reads the row back.
        super.onPause();
        savePosition();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, then cancels the
        // cache sync, unbinds and unregisters. titleView and seekBar are dropped so the next
        // setTitleText, updateControls or resetProgress looks them up again, and seekRunnable
        // stops reposting itself.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio39255_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        this.hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and stops the blink timer before the base class tears
        // down, so no task callback works on a destroyed screen's fields.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the activity is recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so onCreate reads null and does not treat
        // the start as resuming.
        if (pendingItem != null) {
            outState.putParcelable(INSTANCE_PENDING_AUDIO_ITEM, pendingItem);
        }
        outState.putString(INSTANCE_LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(INSTANCE_NEED_REFRESH, needRefresh);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist with the stored modes but no tracks added here, through a
     * static setter. It then sends the resource array ids so the service fills that list in, saves
     * it under the JSON file name afterwards, and lets PlaylistManagerReceiver handle
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39255_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio39255/playlist_341749_214224_39255";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio39255_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39255_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39255_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39255_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39255_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39255_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows progress now, or defers it until the menu exists; the EXPANDED and ERROR_EXPANDING
        // broadcasts hide it again.
        showRefresh();
    }

    /**
     * Attaches the adapter on the first call and swaps the playlist on later calls, then scrolls
     * back to the saved row.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio39255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service. A requested index plays when the service
        // is stopped, or paused on a different list; for example AutoPlayTrack=3 with a stopped
        // service plays track 3. The index is then reset, so it runs only once. Without an index
        // or playFirstTrack, nothing plays.
        if (this.currentPlaylist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    this.playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!playFirstTrack) {
                return;
            } else {
                boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    this.playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio39255_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39255");
    }

    /**
     * Moves the playlist's current index even without a service, but starts playback only when the
     * adapter has an item at that index and the service is bound. The service receives the whole
     * list first so the TRACK_INDEX extra refers to it. retryCount and autoResume are reset
     * because this play was started by the user.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next updateControls rewrite the title for the new track
            // instead of keeping the old text.
            titleView = null;

            // When not bound, the play intent is also used to bind, and onServiceConnected then
            // runs updateControls. When already bound, the controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                int flags = 0x0001 /* Context.BIND_AUTO_CREATE */;
                bindService(intent, serviceConnection, flags);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Named shared preferences for the repeat and shuffle modes, separate from getPreferences,
     * which holds the list row and playback position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, swaps the icon, and persists the enum
     * name under REPEAT_MODE with commit, which writes synchronously. A toast appears only for a
     * non-empty message.
     */
    private void changeRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE reshuffles the local list. The service's list is reshuffled only when its order
     * differs from the local one. When both fields hold the same list object it was already
     * shuffled above, hasSameOrder is true, and it is not shuffled a second time. With no local
     * list, the service's list is always shuffled.
     */
    private void changeShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !playlist.hasSameOrder(this.currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins; with no stored value the default is OFF. valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The fallbacks below run
     * only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(pref);
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(pref);
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, and that is saved as 0. Playback state and current index are stored
     * only when a playlist exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareItemVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case (R.id.goto_current_track):
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case (R.id.repeat_mode_off):
                if (this.currentPlaylist != null) {
                    changeRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_single):
                if (this.currentPlaylist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_all):
                if (this.currentPlaylist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case (R.id.shuffle_mode_on):
                changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case (R.id.shuffle_mode_off):
                changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case (R.id.stop):
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The row is saved before expansion so updateList can restore it when the expanded
            // list arrives.
            case (R.id.refresh):
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39255_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39255");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Share text comes from the service's now-playing title, skipped when it is empty or
            // no_track, plus the uri for a remote item. Without a service track it comes from the
            // list's current item through buildNowPlaying. If the text is still empty, it falls
            // back to the list name.
            case (R.id.share):
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlaying(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, ListNames.getName(this, this.trackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when a service and a local list both exist and the service plays the same
     * playlist. Most control updates and receiver actions depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && currentPlaylist != null) {
            result = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                AudioItem item = currentPlaylist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellular()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int choice = item.getGroupId();

        switch (choice) {
            case (1):
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case (2):
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case (3):
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case (4):
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String name = buildNowPlaying(audioItem);
                            if (name.length() == 0) {
                                name = this.getString(R.string.listening_to, ListNames.getName(this, this.trackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a non-live item and plays it afterwards. The play intent is wrapped in a
            // PendingIntent with a fresh IdGenerator request code so an earlier pending intent is
            // not matched. A second PendingIntent carries a load intent so the service can reload
            // the list if needed.
            case (11):
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.currentPlaylist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39255_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }
                            // Pass an Intent to be used if the playlist needs to be reloaded
                            Intent loadIntent = Audio39255_PlaylistManager.createLoadIntent(this, "Audio39255_playlist.json");
                            intent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the call directly. Otherwise the
                                // DOWNLOAD action starts the service with the same uri, autoplay
                                // flag and play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio39255_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39255");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only: the same paths as group 11 but with AUTOPLAY false and no play
            // intent.
            case (12):
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent;
                                downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case (13):
                if (this.currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case (14):
                playTrack(index);
                getEventName();
                getString(R.string.Audio39255_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39255");
                break;
            case (15):
                playTrack(index);
                getEventName();
                getString(R.string.Audio39255_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39255");
                break;
            // Pause and stop (group 17) act only when the service plays this list and the chosen
            // row is its current item, so a long press on another row does nothing.
            case (16):
                if (audioService != null && this.currentPlaylist != null) {
                    boolean sameList = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean playable = sameList && this.currentPlaylist.isCurrentIndex(index);
                    if (sameList && playable) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case (17):
                if (audioService != null && this.currentPlaylist != null) {
                    boolean sameList = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean playable = sameList && this.currentPlaylist.isCurrentIndex(index);
                    if (sameList && playable) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets stored progress. For the current item of the playing list, the service also
            // seeks to 0. For any other item only the cache progress resets, which needs a bound
            // cache service. The rows redraw only if a reset happened.
            case (18):
                if (audioService != null && this.currentPlaylist != null) {
                    boolean sameList = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean playable = sameList && this.currentPlaylist.isCurrentIndex(index);
                    boolean reset = false;
                    if (sameList && playable) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.currentPlaylist.getUri(index), 0);
                        }
                        reset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.currentPlaylist.getUri(index), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through the DELETE action when the cache
            // service is not bound.
            case (19):
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog picks up pendingItem
            // and starts the fetch.
            case (6):
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their guards skipped the action, so the menu event
        // never reaches super.
        return true;
    }

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult knows which
     * sound to apply. When a rationale is due, a dialog asks first: OK requests with the stored
     * type, while Cancel, other buttons or dismissal clear the pending state. With storage already
     * granted, the sound is applied at once.
     */
    private void requestSoundPermission(int type, int index) {
        this.permissionRequestType = type;
        this.permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showOptionsDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39255.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio39255.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestType = -1;
            this.permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is granted, change the ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is granted, change the notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is granted, change the alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending request and opens the system write-settings screen for this package with
     * request code 50, which onActivityResult continues.
     */
    private void requestWriteSettings(int type, int index) {
        this.permissionRequestType = type;
        this.permissionTrackIndex = index;

        showOptionsDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showOptionsDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap so it runs on the handler's
     * thread after the caller returns. The analytics label follows isNewTrackInfo, which is false
     * when the listener has just recorded this uri as lastBad7Html after a status of 0.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio39255.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null uri never counts as new; any uri other than the stored one does.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case (SHOW_TRACK_INFO_DIALOG):
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case (GETTING_TRACK_INFO_DIALOG):
                // Cancelling stops the task and removes the dialog, so the next showDialog builds
                // a fresh progress dialog. Cancelling with no task running leaves everything as it
                // is.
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
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case (SHOW_TRACK_INFO_DIALOG):
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View line;
                        line = trackInfoView.findViewById(R.id.artist_heading);
                        View line2 = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.album_heading);
                        line2 = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.year_heading);
                        line2 = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        line = trackInfoView.findViewById(R.id.description_heading);
                        line2 = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Posted so the scroll runs after layout has measured the new
                                // text. It is restored only when a description is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (line2 != null) {
                                line2.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Opening the progress dialog starts the fetch that later fills the info dialog. Live
            // streams use StreamInfoTask unless this uri already returned status 0 last time.
            // Other items read metadata from an asset or a file through TrackInfoMetadataListener.
            case (GETTING_TRACK_INFO_DIALOG):
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener downloaderListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo result) {
                                    // Status 0 marks the stream's info as invalid, so
                                    // isNewTrackInfo skips the network task for this same uri next
                                    // time; any other status clears the mark.
                                    if (result.status != 0) {
                                        lastBad7Html = null;
                                    } else {
                                        lastBad7Html = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String errorMessage, int errorCode) {
                                    // On error the progress dialog is removed; the empty result
                                    // that follows shows the item alone.
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            };
                            StreamInfoTask downloader = new StreamInfoTask(downloaderListener);
                            infoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            // Audio source has not changed and has already been determined to have
                            // invalid information
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener metadataListener = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                if (metadata == null) { onMetadataError(-1, null); return; }
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This activity has been terminated and audioService has been cleared
                                            if (!serviceBound || audioService == null) {
                                                return;
                                            }
                                            Audio39255.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            applyTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            public void onMetadataError(int errorCode, String errorMessage) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoTask = null;
                                            pendingItem = null;
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                                Analytics.trackEvent("Audio", "Show Track Info", "Error");
                            }
                        };
                        // Asset paths get the playlist folder as a prefix when it is non-empty:
                        // folder "audio" and uri "t1.mp3" give "audio/t1.mp3". openFd throws
                        // IOException when the asset cannot be opened, and the catch posts
                        // TrackInfoErrorRunnable, which shows the title and description only.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new TrackInfoMetadataListener(this, item));
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are not assets pass their uri string to FileInfoTask,
                            // with the same listener as assets.
                            FileInfoTask task = new FileInfoTask(new TrackInfoMetadataListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the removal and a toast are posted
                    // because the dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    requestSoundPermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no telephony manager is available; otherwise true unless the phone type is
     * NONE. It hides the ringtone menu entry and blocks ringtone setting.
     */
    private boolean hasCellular() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Needs mounted external storage and refuses live streams. A ringtone also needs telephony,
     * while notification and alarm sounds do not. SetRingtoneService does the work with the item,
     * the list folder and the type, and its broadcasts reach SetRingtoneReceiver.
     */
    private void applySound(int index, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            Playlist list = this.currentPlaylist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(index)) {
                    item = list.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", list.folder);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any value other than the three RingtoneManager types; applySound only passes
     * types that came from those constants.
     */
    private String soundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_ALARM):
                name = getString(R.string.alarm_sound);
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                name = getString(R.string.notification_sound);
                break;
            case (RingtoneManager.TYPE_RINGTONE):
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Without a title, the uri is used and no metadata is added. With a title, a parenthesised
     * list of album, artist and year follows, then the uri for remote items. The result is always
     * wrapped in listening_to. For example, title "T", album "A", no artist and year "1990" give
     * "T (A, 1990)".
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String metadata = "";
                    if (hasAlbum || hasArtist || hasYear) {
                        metadata += "(";
                    }
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", ";
                        }
                    }
                    if (hasArtist) {
                        metadata += artist;
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            metadata += ", ";
                        }
                        metadata += year;
                    }
                    if (hasAlbum || hasArtist || hasYear) {
                        metadata += ")";
                    }
                    nowPlaying = title + " " + metadata;
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /***** UI event handlers *****/

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.currentPlaylist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = this.currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio39255_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39255");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Without a menu item, the request is remembered and onCreateOptionsMenu replays it later.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /***** Service implementation *****/

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // audioService is null-checked below because the binder's reference can yield null.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service that is playing this list starts the blink timer.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with no list, or an empty one, adopts this list. A service already holding
            // the same playlist keeps its instance, which becomes currentPlaylist so both share
            // playback state. A different list is left playing.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Covers the case where the list was ready before the service connected;
                // updateList covers the reverse order. An explicit autoplay index takes precedence
                // over playFirstTrack.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            syncModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file and merges this screen's own file into
        // it.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39255_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Clears the metadata loader along with the bound flag; audioCacheService itself keeps
            // its reference.
            metadataLoader = null;
        }
    };

    /***** Media Control View stuff *****/

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The controls are enabled only when the service plays this list. The title is kept when
     * titleView is cached and statusText holds a real title; otherwise it is refreshed from the
     * service. A position or duration of -1 shows "0:00". While playing, seekRunnable polls the
     * position every second.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView != null && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        // leave the text as it is if we're not on a new track
                        // and it isn't just telling us there isn't a track
                    } else {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this list; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayingIndicator(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingIndicator(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                hideBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while playing. It stops once playback stops or onStop nulls
     * seekBar.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to read the JSON file with the given max age. The result comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand from the
     * resource arrays instead.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.action.LOAD",
                null, this, Audio39255_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39255_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent;
        intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.action.SAVE",
                null, this, Audio39255_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39255_playlist.json");
        // The list is handed over through a static setter before the service starts, so the
        // manager finds it when the SAVE action runs.
        Audio39255_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Pause shows only when playing is true and the service plays this list; in every other case
     * play shows. The buttons are looked up lazily if onCreate did not find them.
     */
    private void setPlayingIndicator(boolean playing) {
        boolean status = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (status) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (status) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. Any other mode
     * resets the drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, and ALL_TRACKS the plain repeat drawable, both
     * ending with a primary tint. OFF and any other value show the plain drawable with the accent
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick toggles replace its text instead of queuing a new toast for each
     * tap.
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
     * The time views are looked up once and cached; a missing view makes these calls do nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when no view is found, so saved state and the receiver
        // comparisons still see the latest title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTime.
     */
    private void hideBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /***** Background cache sync and receiver subclasses *****/

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Activity whose playlist and services the background pass reads.
         */
        Audio39255 owner;

        /**
         * Reconciles cache records with files on disk and with playback. A record flagged cached
         * loses the flag when caching is off or its file is gone. A DOWNLOADED record gets the
         * flag if its file exists and is reset to NONE otherwise. Returns whether anything changed
         * so onPostExecute redraws the rows.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist list = this.owner.currentPlaylist;
            AudioCacheService cacheService = this.owner.audioCacheService;
            if (list != null && cacheService != null) {
                boolean pendingCacheEnabled = CacheSettings.isCacheEnabled();
                boolean pendingAutoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean sameList;
                AudioItem nowPlaying;
                if (this.owner.audioService != null) {
                    sameList = this.owner.currentPlaylist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another list, nowPlaying is AudioItem.empty(), and
                    // isSameAs is compared against it below.
                    nowPlaying = sameList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // The loops check isCancelled on each item, so onStop's cancel(true) ends
                        // the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = pendingCacheEnabled && this.owner.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = pendingCacheEnabled && this.owner.isCachedFile(cacheItem.fileName);
                                        if (cached) {
                                            cacheService.setFlag(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, QUEUED records for downloadable, non-live
                                // items start downloading. PLAYING or STREAMING records that are
                                // not the current item of this list become STOPPED.
                                if (pendingAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isNowPlaying) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of this list gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (sameList && isNowPlaying) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file reconciliation runs; no playback status
                    // changes are made.
                    int count = this.owner.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = pendingCacheEnabled && this.owner.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = pendingCacheEnabled && this.owner.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.owner.currentPlaylist != null) {
                    AudioCacheService service = this.owner.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every action is ignored unless the service plays this list, so another screen's playback
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String statename = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statename);
                switch (state) {
                    case Playing:
                        updateControls();
                        setPlayingIndicator(true);
                        hideBlink();
                        break;
                    case Paused:
                        setPlayingIndicator(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayingIndicator(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title to "" unless it is null or already reads no_track.
                    case Stopped:
                        resetProgress();
                        setPlayingIndicator(false);
                        hideBlink();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                }
                // Redraws the rows after each state change so the row states follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped and a real title is
                // shown, a new text blanks the title instead.
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String text = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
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
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. Loaded and expanded lists replace currentPlaylist, and a
     * NOT_LOADED reply falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares with the old list. A
                // service with no list counts as the same. It is false without a service, which
                // guards the audioService calls below.
                boolean hasSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Modes come from preferences and override whatever the loaded file stored.
                Playlist playlist = Audio39255_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    syncModes();
                    // The loaded list is saved back at once, after modes and service position have
                    // been applied to it.
                    savePlaylistFile();
                    if (hasSameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving, since expandPlaylist already asked for
                // a save after expanding. Refresh progress is hidden even if no list arrived.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio39255_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    syncModes();
                    if (sameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefresh();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39255.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, hiding refresh progress. valueOf
                // throws for a status name that matches no constant.
                String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    /***** Utility *****/

    private void resetProgress() {
        // Looks the seek bar up again when onStop has cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /***** Synchronization between UI and Service *****/

    private boolean isCachedFile(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service resolves for that name.
        boolean result = false;
        if (this.audioCacheService != null
                && fileName != null
                && fileName.length() > 0) {
            String filePath = this.audioCacheService.getFilePath(fileName);
            File file = new File(filePath);
            result = file.exists();
        }
        return result;
    }

    /**
     * Aligns a new list with what the service plays. If the service's list no longer matches
     * currentPlaylist but is the same playlist, its current item is found in the new list, first
     * by item and then by uri. For example, an item at index 4 that sits at 6 in the reloaded list
     * makes 6 current. The playback state is copied, then the service takes the list.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        // A different playlist returns early, so the service keeps its own list
                        // and nothing is handed over.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both mode icons from the stored preferences, not from the list or the service.
     */
    private void syncModes() {
        Playlist.ShuffleMode mode = getShuffleMode();
        this.updateShuffleIcon(mode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        this.updateRepeatIcon(repeatMode);
    }

    /**
     * Only a non-null result that is not the ShoutcastInfo.empty() instance counts. With a song
     * title, the title becomes the item title, a blank line and the song title. The statistics
     * text lists status, current and unique listeners, peak, max and bitrate on separate lines.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo result) {
        boolean downloadResultIsValid = result != null && result != ShoutcastInfo.empty();
        if (downloadResultIsValid) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // A non-zero status picks metadata_status_online; zero picks metadata_status_offline.
            builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Holds the activity explicitly as a static nested class. On load it closes the progress
     * dialog, fills the info fields from the metadata or blanks them when the metadata is null,
     * and opens the info dialog directly in the callback, without posting it.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
        private final Audio39255 audio;
        private final AudioItem item;
        TrackInfoMetadataListener(Audio39255 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }
        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            audio.removeDialog(3);
            audio.infoTask = null;
            audio.trackInfoTitle = item.title;
            if(metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            }
            else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.pendingItem = null;
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    //There was an error trying to get track's metadata, so we display just what we know by ourselves
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audio39255 audio;
        private final AudioItem item;
        TrackInfoErrorRunnable(Audio39255 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }
        /**
         * Gives the same dialog as a metadata load with null metadata: title and description from
         * the item and all other fields blank. It differs only in its analytics label.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.infoTask = null;
            audio.pendingItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Closes the progress dialog and shows a toast; no info dialog opens, because there is no item
     * to describe.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
        private final Audio39255 audio;
        UnableToGetTrackInfoRunnable(Audio39255 audio) {this.audio = audio;}
        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
