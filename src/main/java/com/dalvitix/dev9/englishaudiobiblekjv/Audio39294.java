/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and drives the bound
 * AudioService to play, pause, seek, stop and step through them. The Playlist comes from one of
 * two places: it is built in memory from resource arrays, or, when it is expandable,
 * Audio39294_PlaylistManager loads or expands it and hands it over through a static field.
 * Commands go out as startService intents, and replies come back through three
 * LocalBroadcastManager receivers that are registered in onStart and removed in onStop. The fields
 * playlist, audioService, statusText and the pending permission pair are shared by these paths:
 * manager replies replace playlist and push it to the service through syncServicePlaylist, and a
 * new service connection adopts the service's list when it is the same playlist. The context menu
 * sets tones through a write-settings then storage permission chain, shares text, drives cache
 * downloads, or opens a track info dialog that background tasks fill.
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
 * The activity is its own click listener for the player buttons and the PlaylistAdapter's listener
 * for row taps and long presses, so those events arrive at onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio39294 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Group ids for context menu items. onCreateItemContextMenu stores the row position as each
     * item's id, and onContextItemSelected switches on the group. The first three values (1, 2, 3)
     * are also passed as runtime permission request codes and equal PERMISSION_SET_RINGTONE,
     * PERMISSION_SET_NOTIFICATION_SOUND and PERMISSION_SET_ALARM_SOUND, which is how
     * onRequestPermissionsResult maps a grant back to a tone type.
     */
    private static final int
            CONTEXT_MENU_SET_RINGTONE = 1,
            CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2,
            CONTEXT_MENU_SET_ALARM_SOUND = 3,
            CONTEXT_MENU_SHARE = 4,
            CONTEXT_MENU_TRACK_INFO = 6,
            CONTEXT_MENU_LISTEN_NOW = 11,
            CONTEXT_MENU_DOWNLOAD = 12,
            CONTEXT_MENU_STOP_DOWNLOAD = 13,
            CONTEXT_MENU_PLAY = 14;

    /**
     * More group ids handled by the same switch in onContextItemSelected. They must stay distinct
     * from the first set, because a shared value would make two cases collide.
     */
    private static final int
            CONTEXT_MENU_STREAM = 15,
            CONTEXT_MENU_PAUSE = 16,
            CONTEXT_MENU_STOP = 17,
            CONTEXT_MENU_RESET = 18,
            CONTEXT_MENU_DELETE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They carry the
     * track-info dialog state, the title text and the refresh flags across recreation.
     */
    private static final String
            KEY_PENDING_TRACK_INFO = "GettingTrackInfo",
            KEY_LAST_BAD_7HTML = "LastBad7Html",
            KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo",
            KEY_TRACK_INFO_TITLE = "TrackInfoTitle",
            KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum",
            KEY_TRACK_INFO_ARTIST = "TrackInfoArtist",
            KEY_TRACK_INFO_YEAR = "TrackInfoYear",
            KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
            KEY_STATUS_TEXT = "StatusText",
            KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady",
            KEY_NEED_REFRESH = "NeedRefreshAction",
            KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs that are shown with showDialog, built in onCreateDialog and
     * filled in onPrepareDialog.
     */
    private static final int
            TRACK_INFO_DIALOG = 2,
            PROGRESS_DIALOG = 3;

    private static boolean autoStartEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper. isHelperEnabled asks it about
     * this activity with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text passed to setTrackTitle. It is stored even when the title view is missing, and it
     * is saved across recreation. Several paths compare it with R.string.no_track to decide
     * whether the shown title may be overwritten.
     */
    private String statusText;

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39294_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the background color of the music controls and the accent colors.
     *
     * @param contentColor background color for the music controls, or -1 to keep the current one
     */
    @Override
    protected final void applyColors(int contentColor, int toolbarColor) {
        if (contentColor != -1) {
            controlsBackgroundColor = contentColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // toolbarColor becomes the accent color. If it is -1, applyThemeColors takes the primary
        // color of the toolbar theme instead.
        applyThemeColors(toolbarColor);
    }

    private int controlsBackgroundColor;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean cacheBound;

    /**
     * Cancelled and cleared in onStop. Its loop checks isCancelled, so a cancel ends a pass early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the inflated track info layout. It is created in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Sets up controls and list, restores dialog and refresh state, then picks the playlist
     * source. If the manager is already busy, the method waits for its broadcast. If the playlist
     * is expandable, it asks the manager to load the saved JSON. Otherwise it builds a fixed
     * playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39294_activity_title);

        // If the layout has no stub with this id, the lookups below run against views that are
        // already in the layout, and each missing button is skipped by its null check.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubResult = stub.inflate();

            if (stubResult == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later. The other buttons only need a click listener, so locals are enough.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // There is no null check here, and playTrack and the receivers dereference recyclerView as
        // well, so the layout must provide R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while the track info dialog is shown or its info is still being fetched
        boolean loadingOrExpanding = false;

        // Restoring happens before the playlist decision below, because loadingOrExpanding and the
        // refresh flags change that decision. The track-info strings are read back so that
        // onPrepareDialog can fill the dialog when the Activity restores it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            loadingOrExpanding = showingTrackInfo;
            lastBadInfoUrl = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            // A non-null pending item means a track-info fetch was under way. The restored
            // progress dialog's onPrepareDialog starts that fetch again from this item.
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                loadingOrExpanding = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the last title back into the freshly inflated title view, and also stores it
            // again in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If a refresh spinner was requested before the menu existed, this flag lets
            // onCreateOptionsMenu start it once the refresh item is found.
            progressWhenActionReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not replay the
        // track. -1 means no request. refreshAdapter or onServiceConnected consumes it once both
        // the playlist and the service exist.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Both refreshAdapter and onServiceConnected start track 0 only while this flag is true.
        playlistSyncPending = false;

        // While the manager is loading or expanding, no new request is sent; the PLAYLIST_LOADED
        // or PLAYLIST_EXPANDED broadcast delivers the list. A fresh start still works out
        // expandability, because that decides whether the refresh action appears. An expansion in
        // progress shows the spinner.
        if (Audio39294_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value: the refresh action
                // exists exactly when the playlist is expandable.
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio39294_track_types,
                                        R.array.Audio39294_track_files
                                );
            }

            if (Audio39294_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio39294_track_types,
                    R.array.Audio39294_track_files
            );

            // The load reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
            // PlaylistManagerReceiver answers by expanding. For a fresh launch with no dialog, the
            // maximum age is 86400000 ms (24 hours). When a track-info dialog is shown or pending,
            // the maximum age is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        !showingTrackInfo && !loadingOrExpanding ? 86400000L : 0L
                );
            } else {
                // A fixed playlist is built synchronously with the same storage path that
                // expandPlaylist uses. Shuffle and repeat modes are read from the player
                // preferences, and refreshAdapter puts the list into the RecyclerView at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio39294/playlist_341749_214224_39294";
                Playlist.PlaylistBuilder resourceExpander =
                        expander.addTracks(
                                this,
                                R.array.Audio39294_track_files,
                                R.array.Audio39294_track_titles,
                                R.array.Audio39294_track_descriptions,
                                R.array.Audio39294_track_types
                        );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, rootLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs after the controls are inflated so that findViewById can reach the buttons and
        // labels. -1 takes the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets the colors used in the shuffle, repeat, play, pause buttons and other text.
     *
     * @param accentColor accent color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int accentColor) {
        // When the theme attribute resolves to 0, accentColor keeps its previous value, which on
        // the first call is the field initializer.
        if (accentColor == -1) {
            int intResult = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (intResult != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, intResult));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The inactive color starts as the accent color and is replaced by the theme's secondary
        // color, which is derived from the accent, whenever the toolbar theme resolves.
        inactiveColor = this.accentColor;
        int intResult = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (intResult != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, intResult),
                    this.accentColor
            );
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = findViewById(R.id.track_title);

        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.accentColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to the accent color when a mode is on.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Lower-cases the literal and appends a suffix, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind that has been
     * requested but has not connected yet. audioService is taken from the binder when the
     * connection arrives.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Binds the player service and registers the three local receivers. Each step is guarded, so a
     * second onStart without an onStop in between does not bind or register twice. The method ends
     * by redrawing the controls from any service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Setting serviceBinding before bindService stops a repeated onStart from binding again
        // before the connection arrives. onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindingIntent = new Intent(
                    "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            bindingIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // later on the main thread, so audioService is still whatever it was before when
            // updatePlayerUi runs below.
            bindService(
                    bindingIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // A null receiver field means the receiver is not registered. onStop unregisters each
        // receiver and sets its field back to null.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If no service is bound yet, this disables the seek bar, shows the no_track title and
        // resets both times to 0:00. onServiceConnected redraws again once the service arrives.
        updatePlayerUi();
    }

    /**
     * After the activity returns from stopped, an expandable playlist is picked up from where the
     * manager left it. EXPANDED runs the expansion again, SAVED reloads with the same 86400000 ms
     * maximum age that onCreate uses, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39294_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
    protected void onPause() {
        super.onPause();
        // Saves the first visible row and the playback state, so refreshAdapter can scroll back to
        // that row on the next load.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, rootLayout);
    }

    /**
     * Tears down in a fixed order: save the playlist, cancel the cache pass, unbind the player,
     * unregister every receiver, drop cached views and stop the spinner. audioService itself is
     * kept until onDestroy.
     */
    @SuppressWarnings("ResourceType")
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, because expandPlaylist
        // asks for a save after expanding.
        if (playlistExpandable && !Audio39294_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes updatePlayerUi treat the title as missing and rewrite it
        // from the service. Clearing seekBar makes updatePlayerUi and the Stopped branch look the
        // view up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenActionReady, so a spinner request does not carry over to the
        // next menu.
        stopRefreshAnimation();
    }


    /**
     * Cancels any running track-info fetch and drops the references the callbacks would use, then
     * stops the blink timer before the base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if (titleBlinkTimer != null) {
            titleBlinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * URL of the last live-stream info fetch that failed with code -1 or -3. isNewTrackInfo
     * compares URLs with it so the same URL is not fetched again. It is volatile because
     * TrackInfoDownloadListener writes it from the task callback while dialog code reads it.
     */
    volatile String lastBadInfoUrl;
    /**
     * True from the moment the filled track-info dialog is shown until OK or cancel closes it. It
     * is saved across recreation and gates the filling in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description. onSaveInstanceState captures it and
     * onPrepareDialog applies it again; each newly fetched item resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track-info dialog. A null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;
    /**
     * Item whose info is being fetched, or null when no fetch is pending. It is parcelled across
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the dialog shows. Otherwise no
     * offset is written, and onCreate falls back to 0 when it reads the key.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_PENDING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_7HTML, lastBadInfoUrl);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenActionReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
     * offered. startRefreshAnimation uses progressWhenActionReady instead while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is found to be
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * List shown by the adapter. Manager broadcasts replace it, and onServiceConnected replaces it
     * with the service's own list when that list is the same playlist.
     */
    private Playlist playlist;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;

    private boolean playlistSyncPending;
    /**
     * Tone action and row waiting for a permission answer, with -1 meaning none. The action value
     * doubles as the runtime permission request code.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio39294_PlaylistManager.class
        );

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio39294/playlist_341749_214224_39294";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set before startService so the template is in place when the manager handles the EXPAND
        // action.
        Audio39294_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39294_track_files
        );

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39294_track_titles
        );

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39294_track_descriptions
        );

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39294_track_types
        );

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39294_playlist.json"
        );

        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist and
        // savePlaylist use.
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter, or hands the current playlist to the existing one, then scrolls to the
     * saved row. Once both the playlist and the service exist, it starts a requested track:
     * autoPlayTrack first, otherwise track 0 while playlistSyncPending is set.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio39294
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState and defaults to row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Without a playlist or a service, autoplay waits; onServiceConnected performs the same
        // start once the service is bound.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different list. A service playing, or paused on this same list, is
            // left alone.
            if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }

            // Cleared even when playback was not started, so a request is used at most once.
            autoPlayTrack = -1;

        } else if (playlistSyncPending) {
            boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }

        } else {
            return;
        }

        playlistSyncPending = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getString(R.string.Audio39294_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39294");
    }

    /**
     * Moves the list's current index first. Then, if the adapter has an item at that row and the
     * service exists, the method hands the playlist to the service, clears retry and auto-resume
     * and sends the play action with the index. If audioService is null nothing is sent, but the
     * index has still moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem =
                adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio39294.this,
                            audioService.getClass()
                    );

            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes the next updatePlayerUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;

            // Reached with audioService set but serviceBound false, that is after onStop or
            // onServiceDisconnected. Binding with the play intent connects again, and the
            // connection redraws the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes are stored here as enum names, apart from the activity's own
     * getPreferences store, which holds the list position and playback state.
     */
    private static final String PREFERENCES = "com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the list, updates the icon and stores the mode with
     * commit, a synchronous write. Menu callers pass null, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The activity list is shuffled first. The service list is shuffled only if hasSameOrder says
     * its order differs from the activity list's. When both fields hold the same Playlist object,
     * as after onServiceConnected adopts the service list, this avoids shuffling it twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled =
                        playlist != null &&
                                servicePlaylist.hasSameOrder(playlist);

                if (!alreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. The fallback chain runs only if the preferences object is null.
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant. When nothing is stored, the default "OFF" parses to RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(
                    pref.getString(
                            REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name() // Default
                    )
            );
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode. When nothing is stored, the default "SEQUENTIAL" parses to
     * ShuffleMode.SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    pref.getString(PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()// Default
                    )
            );
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes to the activity-private preferences: the first fully visible row, with NO_POSITION
     * stored as 0, and, if a playlist exists, its playback state name and current index. Nothing
     * is written when layoutManager is null.
     */
    private void savePlaybackState() {
        int firstVisibleIndex = 0;
        if (layoutManager != null) {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is either shown as an action or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner that was requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the sub-menu items that match the stored modes before the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on". For repeat, ONE_TRACK checks single, ALL_TRACKS
     * checks all and anything else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeSubMenuItem =
                        shuffleModeSubMenu.findItem(shuffleModeItemId);
                if (shuffleModeSubMenuItem != null) {
                    shuffleModeSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                }

                MenuItem repeatModeSubMenuItem =
                        repeatModeSubMenu.findItem(repeatModeItemId);
                if (repeatModeSubMenuItem != null) {
                    repeatModeSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // rc records whether this method handled the item. Unhandled items go to the base class at
        // the end.
        boolean rc = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the row first lets refreshAdapter scroll back to the same row when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getString(R.string.Audio39294_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39294");
                Analytics.trackEvent("Audio", "Refresh", null);

                rc = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;

                break;

            // Repeat choices are handled only when a playlist exists. Without one, rc stays false
            // and the base class receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                    rc = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    rc = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    rc = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(intent);
                }
                rc = true;

                break;

            // Builds the share text in priority order. First comes the service's now-playing text,
            // unless it is the no_track placeholder, followed by a space and the URI when the
            // current item is remote. Next comes the activity list's current item through
            // getListeningText. If the text is still empty, a name from ListNames for
            // lastTrackIndex is used.
            case R.id.share: {
                String intro = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        intro = getString(R.string.listening_to, title);
                    }

                    AudioItem ae = audioService.getCurrentItem();
                    if (ae != null && ae.isRemote()) {
                        if (intro.length() > 0) {
                            intro += " ";
                        }
                        intro += ae.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    intro = getListeningText(playlist.getCurrentItem());
                }
                if (intro.length() == 0) {
                    intro = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                }

                Intent sharingIntent =
                        new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, intro);
                startActivity(sharingIntent);
                rc = true;

                break;
            }
        }

        if (!rc) {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }


    /**
     * True when the bound service plays the same list as the activity, as judged by
     * isSamePlaylist. The prev and next buttons, the receivers and the player UI depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the current list to the manager through the static field and asks it to save to the
     * shared JSON file. The PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.SAVE",
                null,
                this,
                Audio39294_PlaylistManager.class
        );

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39294_playlist.json"
        );

        Audio39294_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Feature switches for context menu entries. As initialized, the ringtone, notification and
     * alarm entries are off and sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Only valid positions get a menu. Each entry stores the row position as its item id, so
     * onContextItemSelected can recover the row, and the group id selects the action. The track
     * info entry needs the item itself, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_MENU_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        CONTEXT_MENU_SET_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (notificationSoundEnabled) {
                menu.add(
                        CONTEXT_MENU_SET_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmSoundEnabled) {
                menu.add(
                        CONTEXT_MENU_SET_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareEnabled) {
                menu.add(
                        CONTEXT_MENU_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * The row comes from the item id set in onCreateItemContextMenu. Each handled group sets rc to
     * true even when its checks fail, so the base class sees only unknown groups and the -1
     * position.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean rc = false;

        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem albumItem = playlist.getItem(position);
                        if (albumItem != null) {
                            albumItem.type.isLiveStream();

                            // The fetch starts indirectly. The item waits in pendingTrackInfoItem,
                            // and showing the progress dialog calls onPrepareDialog, which starts
                            // the task for it.
                            pendingTrackInfoItem = albumItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }

                    rc = true;
                    break;

                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // From API 23 on, the write-settings grant must come first.
                        // requestWriteSettingsPermission sends the user to system settings, and
                        // onActivityResult continues with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetTone(CONTEXT_MENU_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetTone(CONTEXT_MENU_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetTone(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                String intro = getListeningText(selectedItem);

                                if (intro.length() == 0) {
                                    intro = getString(R.string.listening_to, ListNames.getName(this, lastTrackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, intro);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_PLAY:
                    playTrack(position);

                    getEventKey();
                    getString(R.string.Audio39294_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39294");

                    rc = true;
                    break;

                case CONTEXT_MENU_STREAM:
                    playTrack(position);

                    getEventKey();
                    getString(R.string.Audio39294_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39294");

                    rc = true;
                    break;

                // Pause and stop act only when this row is the service's current track of this
                // same list. Any other row is ignored.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent =
                                    new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                            startService(intent);
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent =
                                    new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                            startService(intent);
                        }
                    }
                    rc = true;
                    break;

                // Downloads a downloadable, non-live item and plays it once the download is done.
                // A PLAY intent for the player, carrying the track index, playlist id, manager
                // prefix, title and a PendingIntent that reloads the saved JSON playlist, is
                // wrapped in a PendingIntent that is given to the cache service as the autoplay
                // callback.
                case CONTEXT_MENU_LISTEN_NOW:
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem(position);
                        if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the load and start intents do not replace one another or earlier
                            // pending ones.
                            int startRequestId = IdGenerator.next();
                            Playlist pc = playlist;
                            String title = ae.title;
                            Intent audioIntent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                    null,
                                    Audio39294.this,
                                    AudioService.class
                            );
                            audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (pc != null) {
                                audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", pc.id);
                            }
                            audioIntent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39294_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio39294_PlaylistManager.createLoadIntent(this, "Audio39294_playlist.json");

                            audioIntent.putExtra(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );

                            PendingIntent startIntent =
                                    PendingIntent.getService(
                                            this,
                                            startRequestId,
                                            audioIntent,
                                            0
                                    );

                            if (startIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same callback.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            ae.uri,
                                            false,
                                            true,
                                            startIntent
                                    );
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class
                                            );

                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ae.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                            startIntent
                                    );
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getString(R.string.Audio39294_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39294");

                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem(position);
                        if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream()) {
                            // Like the listen-now path, except that AUTOPLAY is false and no
                            // callback is attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(ae.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );

                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ae.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_STOP_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent route here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ae = playlist.getItem(position);
                        if (ae != null) {
                            audioCacheService.cancelDownload(ae.uri);
                        }
                    }
                    rc = true;

                    break;

                // Clears the saved position. If the row is the service's current track of this
                // list, the player also seeks to 0, and the cache's stored progress is cleared
                // whenever the cache service is bound. The rows redraw only if something was
                // reset.
                case CONTEXT_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    rc = true;
                    break;

                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem(position);
                        if (ae != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ae.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );

                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", ae.uri);
                                startService(intent);
                            }
                        }
                    }
                    rc = true;
                    break;
            }
        }

        if (!rc) {
            rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    /**
     * Request codes 1 to 3 arrive here because the CONTEXT_MENU_SET_* values are passed as request
     * codes. 50 identifies the return from the system write-settings screen.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Records the action and row first. If storage permission is already granted, the tone is set
     * at once and the pending pair is cleared. Otherwise the answer arrives in
     * onRequestPermissionsResult, which reads pendingPermissionTrack. For example, a ringtone on
     * row 4 without permission stores 1 and 4 and requests with code 1; a grant then calls
     * setAsTone(4, TYPE_RINGTONE).
     */
    private void requestStoragePermissionAndSetTone(int action, int position) {
        pendingPermissionAction = action;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, as showPermissionRationale
                                // passes it for OK and cancel, so the switch tells them apart. Any
                                // answer other than OK drops the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio39294.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionAction
                                        );
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionAction =
                                                pendingPermissionTrack =
                                                        -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionAction =
                                        pendingPermissionTrack =
                                                -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        Audio39294.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action
                );
            }
        } else {
            switch (action) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsTone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsTone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsTone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionAction = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * okClickListener is attached to both buttons and must switch on which. cancelListener handles
     * dismissal by back or by touching outside.
     */
    private void showPermissionRationale(String prompt, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 map to the three tone types. An empty result array, which is what an
     * interrupted request returns, or a denial sets nothing. The pending pair is reset in every
     * case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionAction = pendingPermissionTrack = -1;
    }

    /**
     * OK opens the system MANAGE_WRITE_SETTINGS screen for this package, started for result with
     * PERMISSION_WRITE_SETTINGS. The flow continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int action, int position) {
        pendingPermissionAction = action;
        pendingPermissionTrack = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                                permissionIntent.setData(
                                        Uri.parse("package:" + getPackageName())
                                );

                                startActivityForResult(permissionIntent, PERMISSION_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction =
                                        pendingPermissionTrack =
                                                -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionAction =
                                pendingPermissionTrack =
                                        -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so writing counts
        // as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Running info task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;


    /**
     * Forwards a fetched result to showTrackInfo for its item. On error codes -1 and -3 it records
     * the URL, so isNewTrackInfo skips fetching that URL next time.
     */
    static final class TrackInfoDownloadListener implements TrackInfoTask.Listener {

        final Audio39294 audio;
        final AudioItem item;

        TrackInfoDownloadListener(Audio39294 _audio, AudioItem _item) {
            audio = _audio;
            item = _item;
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo info) {
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int id) {
            switch (id) {
            case -3:
            case -1:
                audio.lastBadInfoUrl = url;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Clears the task and pending item at once, then on the main handler closes the progress
     * dialog, builds the dialog text and shows it. A null or empty result gives the item title
     * alone. Otherwise a non-empty song title follows a blank line, for example "A", separator,
     * separator, "B", and a status block lists listeners and bitrate.
     */
    private void showTrackInfo(final AudioItem ae, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String separator = System.getProperty("line.separator");

                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = ae.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = ae.title +
                                    separator + separator +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = ae.title;
                        }

                        // A non-zero status selects the online text. Current and unique listeners
                        // share one line, and peak, maximum and bitrate follow on separate lines.
                        trackInfoShoutcast =
                                getString(
                                        result.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline
                                ) +
                                        separator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners
                                        ) +
                                        separator +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                result.peakListeners
                                        ) +
                                        separator +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                result.maxListeners
                                        ) +
                                        separator +
                                        getString(
                                                R.string.metadata_bitrate,
                                                result.bitrate
                                        );
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ae.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label depends on whether this URL has failed before: a URL
                    // equal to lastBadInfoUrl is reported as invalid.
                    if (isNewTrackInfo(ae.uri)) {
                        Analytics.trackEvent(
                                "Audio",
                                "Show Track Info",
                                "Valid 7.html"
                        );
                    } else {
                        Analytics.trackEvent(
                                "Audio",
                                "Show Track Info",
                                "Invalid 7.html"
                        );
                    }
                }
            });
        }
    }

    /**
     * A null URL never counts as new.
     */
    private boolean isNewTrackInfo(String fromURL) {
        return fromURL != null &&
                !fromURL.equals(lastBadInfoUrl);
    }

    /**
     * Managed dialogs: the Activity creates each id once, caches it and calls onPrepareDialog
     * before every show. removeDialog discards the cached instance, so the next show builds it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the AlertDialog attaches the view itself. The
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(
                                        R.layout.audio_track_info,
                                        null
                                );

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, 
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Closing by OK or cancel clears the flag, so a
                                                // later recreation does not show the dialog again.
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    // Cancelling stops the fetch and discards the dialog. If no
                                    // task is running, the cancel changes no fields.
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        if (trackInfoTask != null) {
                                            trackInfoTask.cancel(true);
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    }
                                }
                        );

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section is filled from the fields and hidden with its heading and
     * divider when empty. For the progress dialog, the fetch for pendingTrackInfoItem starts. The
     * Activity also calls this when it restores managed dialogs after recreation, so a restored
     * progress dialog starts the fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out. The offset may come from the saved bundle.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem ae = pendingTrackInfoItem;

            if (ae != null) {
                // Live sources go through StreamInfoTask with the item URL. Other items read their
                // metadata either from the bundled asset or from the stream URL.
                if (ae.type.isLiveStream()) {
                    // A URL that has not failed starts a StreamInfoTask. A URL that failed before
                    // shows empty info at once, without any network access.
                    if (isNewTrackInfo(ae.uri)) {
                        pendingTrackInfoItem = ae;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo result) {
                                showTrackInfo(
                                        ae,
                                        result
                                );
                            }
                        };
                        StreamInfoTask downloader = new StreamInfoTask(new TrackInfoDownloadListener(this, ae));
                        trackInfoTask = downloader;

                        downloader.execute(ae.uri);
                    } else {
                        showTrackInfo(
                                ae,
                                ShoutcastInfo.empty()
                        );
                    }
                } else {
                    // The listener runs off the main thread and posts to handler. A null result
                    // gives empty artist, album and year, with the title and description taken
                    // from the item.
                    pendingTrackInfoItem = ae;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public final void onMetadataLoaded(final TrackMetadata result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG);

                                                trackInfoTitle = ae.title;
                                                trackInfoArtist = result != null ? result.artist : "";
                                                trackInfoAlbum = result != null ? result.album : "";
                                                trackInfoYear = result != null ? result.year : "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = ae.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        }
                                );
                            }
                        }
                    };

                    if (ae.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String path = ae.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG);

                                                trackInfoTitle = ae.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = ae.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        FileInfoTask streamTask = new FileInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(ae.uri);
                    }
                }

            } else {
                // Without a pending item there is nothing to fetch: the progress dialog is closed
                // and an error toast appears.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(PROGRESS_DIALOG);

                                    Toast.makeText(
                                            Audio39294.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                    );
                }

                Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        "Error (AudioItem null)"
                );
            }
        }
    }


    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues with the storage permission step for the saved action and
     * row. Otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionAction != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionAndSetTone(pendingPermissionAction, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionAction =
                            pendingPermissionTrack =
                                    -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not live and, for a ringtone, the device has telephony. Each failure shows its own
     * toast. SetRingtoneService does the actual work and reports back through the RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setAsTone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem ae = null;

            if (playlist != null) {
                ae = playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null;

                if (ae != null) {
                    if (ae.type.isLiveStream()) {
                        Toast.makeText(
                                Audio39294.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getToneTypeName(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent =
                                new Intent(
                                        Audio39294.this,
                                        SetRingtoneService.class
                                );

                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", ae);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            Audio39294.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio39294.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Audio39294.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getToneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getToneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    int lastTrackIndex = -1;

    /**
     * Builds the share line from the title plus a parenthesised list of whichever album, artist
     * and year are present, then a space and the URI for remote items. For example, title "T",
     * album "A" and year "Y" give "T (A, Y)". With no title the URI alone is used, and a null item
     * gives an empty id. The result is formatted into listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        String id = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                id = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    id = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, id);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Play sends the current index, or 0 when there is no list. Prev and next go through the
     * service when it plays this list; otherwise they move only the list's cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra(
                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getString(R.string.Audio39294_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39294");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs
                                )
                        );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view when the item exists. Before the menu is built it
     * only records the request, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            // Start once the refresh action exists
            progressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Created on the thread that builds the activity, the main thread. Background callbacks post
     * UI work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index requested by the launch intent, with -1 meaning none.
     */
    private int autoPlayTrack = -1;

    /**
     * Alternates on each blink tick to decide whether the time label is shown or hidden.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service is playing. It stops once
     * playback stops or the service or seek bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); //Post in 1 sec
                    }
                }
            }
        }
    };

    /**
     * Redraws the controls from the service. When the service plays this list: the seek bar is
     * enabled with the duration as maximum, the title is filled if it is missing, times are set,
     * the updater runs while playing and a seek listener is installed. In any other case the seek
     * bar is disabled, the times read 0:00, the title is no_track and the rows redraw.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped (after onStop or
                    // playTrack) or the shown text is missing or the placeholder, so a specific
                    // status such as an error message stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); //Post in 1 sec
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list. The
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON, passing the maximum acceptable age in milliseconds.
     * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.action.LOAD",
                null,
                this,
                Audio39294_PlaylistManager.class
        );

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39294_playlist.json"
        );

        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's
     * current track and playback state when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Both shown callers assign playlist before calling, so playlist and newList are the same
        // object here. If the service list matches newList or is not the same playlist, no index
        // is copied. Either way newList takes the service's playback state and becomes the
        // service's list.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.sync();

                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Update index
                    int oldIndex = oldList.getCurrentIndex();
                    // The old index is kept while its item equals the service's current item.
                    // Otherwise the current item is looked up in newList, first by item and then
                    // by URI. For example, with the old index at -1 and the current item at row 7
                    // of newList, the index becomes 7.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(
                                    oldList.getItem(oldIndex),
                                    audioService.getCurrentItem()
                            )) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            oldIndex = newList.indexOf(current);

                            if (oldIndex == -1) {
                                oldIndex = newList.indexOfUri(current.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(oldIndex)) {
                        newList.setCurrentIndex(oldIndex);
                    }
                }

                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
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
     * Every broadcast is ignored unless the service plays this activity's list. For STATE_CHANGED,
     * Enum.valueOf throws NullPointerException if the state extra is missing.
     */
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
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button, and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        break;

                    // Paused starts the blink, so the time label toggles on each tick while
                    // paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;

                    // Stopped resets the position and clears the title to "", unless the title
                    // already shows the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change, so each row's indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int seekTo =
                            intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. While stopped, any new text is blanked unless
                // the placeholder is showing, to match the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))
                    ) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's static current playlist, keep the stored repeat and
     * shuffle modes, sync it to the service and redraw. LOADED also saves it back and refreshes
     * the player. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison is against the previous
                // list. The service then receives the new list if it had none or was playing the
                // previous one.
                boolean isAudioPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode existingRepeat = getRepeatMode();

                Playlist.ShuffleMode existingShuffle = getShuffleMode();

                Playlist pc = Audio39294_PlaylistManager.getCurrentPlaylist();

                if (pc != null) {
                    playlist = pc;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (isAudioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode existingRepeat = getRepeatMode();

                Playlist.ShuffleMode existingShuffle = getShuffleMode();

                Playlist pc = Audio39294_PlaylistManager.getCurrentPlaylist();

                if (pc != null) {
                    playlist = pc;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isAudioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not one of its
                    // constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Pause shows only when asked and the service plays this list. For example, show true while
     * the service plays another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isPlayingPlaylist = show && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle keeps the current drawable and tints it with the accent color. Sequential and any
     * other mode set the plain drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );

                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                case SHUFFLE:
                    button.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );

                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the accent tint. OFF and any other mode use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );

                    image.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );

                    image.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );

                    image.setColorFilter(
                            ThemeUtils.getAttrColor(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );

                    // This call replaces the filter set just before, so the accent tint is what
                    // shows.
                    image.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                default:
                    image.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );

                    image.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick repeated taps update a single toast
     * instead of queueing several.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;

    /**
     * The view is looked up lazily and cached. A missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the comparisons
     * elsewhere follow the last requested title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blink timer and leaves the current-time label visible. The Paused branch and the
     * service connection start the timer instead.
     */
    private void startTitleBlink() {
        // Blinking stops only after the current-time label has been looked up through
        // setCurrentTimeText.
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether the cache service knows a file for the given cache path that exists on disk.
     */
    private boolean hasCachedFile(String path) {
        // A null or empty path returns false without asking the service.
        return audioCacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Each tick shows or hides the current-time label and flips titleBlinkVisible. The label never
     * disappears until setCurrentTimeText has cached it.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );

    /**
     * On connect, the method takes the service from the binder, redraws, and starts the blink when
     * the service is paused on this list. It then reconciles lists: an absent or empty service
     * list receives the activity's list, and a service list that is the same playlist replaces the
     * activity's list and the adapter's, so all three share one object. Pending autoplay or sync
     * runs next, and the icons are redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTimer != null) {
                    titleBlinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }

                // The same one-time autoplay as in refreshAdapter, for the case where the playlist
                // arrived before the service did.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistSyncPending = false;
                } else if (playlistSyncPending) {
                    playTrack(0);
                    playlistSyncPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());

            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * On connect, the cache service is switched to the shared "audio_cache.dat" file, and then
     * mergeAndDelete is called with this screen's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio39294_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Starting colors, used until applyThemeColors assigns a caller or theme color.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    private MetadataLoader pendingCacheRequest;

    /**
     * Background pass that reconciles the cache records with files on disk and with the player,
     * item by item, and returns whether any record changed. onPostExecute redraws the rows when
     * something changed and the task was not cancelled. The activity field has to be set before
     * execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39294 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    currentItem =
                            samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem ae = activity.playlist.getItem(i);

                        if (ae != null) {
                            String url = ae.uri;
                            boolean isCurrentTrack = ae.isSameAs(currentItem);

                            // Bring the cache state of tracked items up to date
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // For a cached item, the flag is cleared when caching is off or
                                // the file is gone. A DOWNLOADED item is marked cached if its file
                                // exists and caching is on; otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when auto-download is on. A
                                // PLAYING or STREAMING record that is not the current track of
                                // this list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (ae.isDownloadable() && !ae.type.isLiveStream()) {
                                        activity.audioCacheService.download(ae.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Mirror the player state on the current track
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service: only bring the cache state of tracked items up to date
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        // Without a player, only the cached flag and DOWNLOADED records are
                        // reconciled. continue skips items that need no change, so result stays
                        // false for them.
                        AudioItem ae = activity.playlist.getItem(i);
                        if (ae != null) {
                            String url = ae.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boxed result is read back in onPostExecute to decide whether the rows redraw.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            Boolean result = (Boolean) objResult;
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
