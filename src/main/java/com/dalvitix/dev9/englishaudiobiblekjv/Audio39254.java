/*
 * Drives a playlist screen for audio tracks: it gets a playlist, shows it in a RecyclerView, binds
 * to AudioService for playback and mirrors the service's state in a control bar. The playlist
 * comes from one of two places. When the track resources cannot be expanded, onCreate builds it
 * directly from resource arrays. Otherwise Audio39254_PlaylistManager loads or expands it in the
 * background and announces the result by local broadcast, which PlaylistManagerReceiver hands to
 * the adapter and the service. The service binding and all three receivers exist only between
 * onStart and onStop. Shuffle and repeat modes live in shared preferences and are pushed to both
 * playlists, while context menu group ids route to ringtone setting, sharing, track info dialogs,
 * cache downloads and per-track playback control.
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
import android.text.format.DateUtils;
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
 * Acts as the control bar's click listener and as the playlist adapter's callback target, so row
 * taps arrive in onItemClick and long presses arrive in onCreateItemContextMenu, each carrying the
 * row position as an index into the playlist.
 */
public class Audio39254 extends AndromoActivity
                        implements View.OnClickListener,
                        PlaylistAdapter.ContextMenuListener,
                        PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
     * whether it is enabled under the "none" key.
     */
    private static AndromoActivity.ActivityHelper helper =  new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private String statusText;
    /**
     * Only passed to ListNames.getName to build fallback share text when neither the service nor
     * the playlist yields a description.
     */
    int selectedIndex = -1;
    /**
     * True only between onServiceConnected and onStop's unbind; onServiceDisconnected clears it
     * but leaves audioService set.
     */
    private boolean serviceBound;
    /**
     * Set while a bind request is outstanding so that onStart does not issue a second bindService
     * before the first one connects; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting;
    /**
     * Holds the ringtone, notification or alarm request (1, 2 or 3) while permission dialogs or
     * the system settings screen are open; -1 means nothing is pending. Every exit path of the
     * permission flow resets it to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position that the pending ringtone-type request applies to; -1 when no request is
     * pending. It is kept in step with pendingRequestType.
     */
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart; the initial STREAM value only holds
     * until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int barColor;
    /**
     * Replaced by applyToolbarColors whenever a toolbar theme resolves or an explicit color is
     * passed; the initial value stays only if neither happens.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Null until onCreateOptionsMenu keeps the refresh entry. startRefreshing and stopRefreshing
     * can only animate it once it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the playlist
     * is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources must be expanded by the playlist manager; onRestart and onStop
     * only talk to the manager in that case.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available. onCreate
     * always sets it to false, and the two consumers clear it after checking it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate the context menu entries and their handlers. As initialised here, only
     * sharing is enabled, so groups 1, 2 and 3 are never added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase for the current-time label; each tick of timeBlinker applies it and then flips
     * it.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so task
     * listeners post all dialog and field work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, either in refreshPlaylistView or when the service connects.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper, passing the fixed "none" key.
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string-array resource, so the list can change without code
        // changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39254_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The LocalBroadcastManager is fetched first because onStart registers every receiver
        // through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39254_activity_title);

        // The control bar is a ViewStub that is inflated exactly once. Every later lookup of play,
        // pause, seek bar and time views depends on this inflation having happened.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id given in its own layout
            // instead of taking a new one from the stub.
            int viewId = -1;
            stub.setInflatedId(viewId);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so that updatePlayPauseButtons can toggle them. Every
        // lookup is null-checked because the layout may leave any of them out.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is required, unlike the buttons: it is used without a null check here
        // and in several click paths.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info dialog was showing or its metadata fetch was pending at
        // recreation. This forces a fresh playlist load, with max age 0, below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the metadata fetch was interrupted by recreation. Restoring it
            // lets onPrepareDialog for dialog 3 start the fetch again.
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
            // Re-applies the saved title text to the control bar, because the bar's views were
            // newly inflated and are empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a first launch, so a rotation does not replay the auto-play
        // request. The fromNotification value is read and not stored.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, its result will arrive by broadcast, so
        // no second request is sent. Otherwise the code either asks the manager for the playlist
        // or builds it synchronously from the resource arrays.
        if (!Audio39254_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39254_track_types, R.array.Audio39254_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is acceptable on a normal start. When track
                // info state was restored, 0 is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built in memory from four parallel resource
                // arrays and shown immediately, with no manager round trip.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Audio39254/playlist_341749_214224_39254";
                expander = expander.addTracks(this,
                                R.array.Audio39254_track_files,
                                R.array.Audio39254_track_titles,
                                R.array.Audio39254_track_descriptions,
                                R.array.Audio39254_track_types);
                // The modes come from the shared preferences, so a rebuilt playlist keeps the
                // user's last shuffle and repeat choices.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a first launch; on
            // recreation the saved flags are kept. The refresh spinner resumes only while an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio39254_track_types, R.array.Audio39254_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39254_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Remembers the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its color from the toolbar theme instead of an
        // explicit value.
        applyToolbarColors(-1);
    }

    /**
     * Play, pause, previous, next, title and both time labels get primaryColor. The shuffle and
     * repeat indicators get secondaryColor, which the icon updaters use for their inactive look.
     * Because -1 is also the int value of opaque white, passing white is treated as a request to
     * use the theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // Without a toolbar theme, the secondary color simply equals the primary one, and the
        // indicators look the same in every mode.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A primary color of -1 leaves the bar background alone. The accent always goes through
     * applyToolbarColors, so an accent of -1 falls back to the theme color.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            barColor = primaryColor;
            View musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(barColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Lower-casing the constant yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Re-reads the player type, binds AudioService unless it is already bound or a bind is
     * pending, registers the three local receivers, then redraws the bar. The receivers are null
     * after onStop, so every start registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                // The START action with PLAYER_TYPE 0 goes to the service as the bind intent.
                // BIND_AUTO_CREATE creates the service if it is not running, and
                // playbackConnection receives the binder.
                Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The null checks guarantee that each receiver is registered at most once per start/stop
        // cycle; onStop unregisters them and sets them back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs with whatever audioService reference is held. On the very first start that
        // reference is null, so the bar shows the idle "no track" state until the service
        // connects.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are resynchronised. If the manager finished an expansion while the
     * screen was hidden, that expansion is rerun. If the manager last saved, the saved file is
     * reloaded with a one-day max age. Any other status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio39254_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Persists the scroll position and current track every time the screen is paused, so a later
     * refreshPlaylistView can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Teardown mirrors onStart. The playlist is saved unless the manager is already busy. The
     * cache sync task is cancelled, the service is unbound, all receivers are dropped, and the
     * cached seek bar and title views are cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio39254_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Only the binding is released. The audioService reference is kept until onDestroy, so
            // code that runs after a restart still sees the old reference before the new
            // connection arrives.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes refreshPlaybackUi re-read the title from the service after the
        // next start. Clearing seekBar also ends the progressUpdater loop, which stops when
        // seekBar is null.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled before super.onDestroy so that its listener does not post
        // dialogs for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining state for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. The description scroll offset is written only
     * while the info dialog is showing and its scroll view exists; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Sends the manager a playlist shell that holds only path, modes and owner class, together
     * with the ids of the four track resource arrays. The manager expands the tracks, saves them
     * because SAVE_AFTER_EXPANDING is true, and announces PLAYLIST_EXPANDED. The spinner runs
     * until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39254_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio39254/playlist_341749_214224_39254";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is passed through the manager's static current-playlist slot, not through the
        // intent. This is also the slot from which PlaylistManagerReceiver later reads the result.
        Audio39254_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39254_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39254_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39254_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39254_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39254_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use, and after that swaps the playlist into the existing one.
     * It then scrolls to the saved listIndex and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39254));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState. Example: if row 7 was the first fully
            // visible row when the screen paused, scrollToPosition(7) brings it back.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play fires only if the service is stopped, or paused on a different playlist, so it
        // never interrupts playback of this list. Example: with autoPlayTrack 3 and the service
        // paused on this same playlist, nothing plays and autoPlayTrack still resets to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are dropped before they can move
        // the playlist index.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String eventName = getEventName();
        String pageName = getString(R.string.Audio39254_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39254");
    }

    /**
     * Moves the local playlist to the index first, so that the adapter's highlight follows even if
     * the service is absent. Playback starts only when the adapter returns an item and a service
     * reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service receives this playlist, a zero retry count and auto-resume off before
            // the play intent arrives. The play action then targets the list the user just tapped.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView forces refreshPlaybackUi to fetch the new track's title instead of
            // keeping the old text.
            titleView = null;
            // If the service is not bound yet, the same play intent doubles as the bind intent.
            // When already bound, the bar is redrawn at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds this activity's list position and track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and persists
     * the name under REPEAT_MODE. commit writes synchronously, so getRepeatMode reads the new
     * value right away. Menu callers pass null, so no toast appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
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
     * Switching to SHUFFLE reorders the local list. The service's list is reshuffled only when
     * there is no local list or hasSameOrder reports a different order, which keeps the two lists
     * from diverging. Switching to SEQUENTIAL only changes the mode field; no reorder call is made
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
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
     * The stored name wins. valueOf throws IllegalArgumentException for a stored string that is
     * not a constant name, and it never returns null. So the fallback chain is reached only when
     * the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index. Nothing is saved when layoutManager is
     * null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position;
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share entry is pinned to the action bar. The refresh entry survives only for expandable
     * playlists, and a spinner requested before the menu existed starts here. The menu is then
     * finished by the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.createOptionsMenu(inflater, menu);
        return result;
    }

    /**
     * Checks the radio entries that match the stored modes every time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on". A repeat mode outside ONE_TRACK and ALL_TRACKS
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeOffResId = R.id.shuffle_mode_off;
                int shuffleModeOnResId = R.id.shuffle_mode_on;
                int shuffleModeResId = shuffleModeOffResId;
                shuffleModeResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? shuffleModeOffResId : shuffleModeOnResId;
                MenuItem shuffleModeItem = submenu.findItem(shuffleModeResId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeOffResId = R.id.repeat_mode_off;
                int repeatModeSingleResId = R.id.repeat_mode_single;
                int repeatModeAllResId = R.id.repeat_mode_all;
                int repeatModeResId = repeatModeOffResId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = repeatModeSingleResId;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = repeatModeAllResId;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(repeatModeResId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave result false, so the base class also sees them. Repeat choices count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Saves the scroll state and then forces a full expansion. The new list arrives later
            // through PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String pageName = getString(R.string.Audio39254_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39254");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            // Share text is built from the first source that is available. The first is the
            // service's track: its now-playing text formatted with listening_to, unless it equals
            // no_track, then a space and the uri if the item is remote. The second is the local
            // playlist's current item, and the last is the ListNames fallback.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                result = true;
                break;
            // The stop request is sent only when a service reference exists, but the item still
            // counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        // Anything left unhandled falls through to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True only when a service reference exists and its playlist passes isSamePlaylist against the
     * local one. Every guard on prev, next, the seek bar and the receivers depends on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * The group id encodes the action and the item id encodes the row position, and
     * onContextItemSelected decodes them the same way. Group 6 (track info) is added only when the
     * row has an item, and group 1 (ringtone) also needs a device that can make calls.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item!= null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position. An id of -1, or an unknown group, goes to the base class,
     * and every known group reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        final int contextPosition = menuItem.getItemId();
        if (contextPosition != -1) {
            int groupId = menuItem.getGroupId();
            Intent intent = null;
            switch (groupId) {
                // Groups 1 to 3 share one chain: the write-settings permission comes first, then
                // storage permission, then setTrackAs. When settings access is missing,
                // onActivityResult resumes the chain after the user returns.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, contextPosition);
                        } else {
                            requestWriteSettingsPermission(1, contextPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, contextPosition);
                        } else {
                            requestWriteSettingsPermission(2, contextPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, contextPosition);
                        } else {
                            requestWriteSettingsPermission(3, contextPosition);
                        }
                    }
                    break;
                // Share works on the long-pressed row rather than the playing track, and falls
                // back to the ListNames text when getNowPlayingText gives an empty string.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(contextPosition);
                            if (item != null) {
                                String text = getNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ListNames.getName(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Showing dialog 3 with pendingItem set triggers onPrepareDialog, which starts the
                // metadata fetch for this item.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(contextPosition);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a download whose completion can start playback. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(contextPosition);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntent.getService with flag 0 returns an existing matching
                            // PendingIntent unchanged, so a shared code could make one track's
                            // download start another track.
                            int requestCode = IdGenerator.next();
                            Playlist cachePlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                                    contextPosition);
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                        cachePlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio39254_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                            }
                            // The load intent is wrapped so the player can reload the saved
                            // playlist file by itself when it handles the play request.
                            Intent loadIntent = Audio39254_PlaylistManager.createLoadIntent(this, "Audio39254_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent prerollIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (prerollIntent != null) {
                                // With a bound cache service the download starts directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // pending play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, prerollIntent);
                                } else {
                                    intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                            prerollIntent);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String pageName = getString(R.string.Audio39254_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio39254");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download without pinning
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(contextPosition);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling is done only through a bound cache service; without one this
                    // group does nothing.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(contextPosition);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the selected row, exactly like a row tap.
                case 14: {
                    playTrackAt(contextPosition);
                    String eventName = getEventName();
                    String pageName = getString(R.string.Audio39254_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39254");
                    break;
                }
                case 15: {
                    playTrackAt(contextPosition);
                    String eventName = getEventName();
                    String pageName = getString(R.string.Audio39254_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39254");
                    break;
                }
                // Pause is sent only when the service is playing this playlist and the row is its
                // current track, so pausing another row has no effect.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(contextPosition)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;
                // Stop follows the same guard as pause: the playlist must be the service's and the
                // row must be its current track.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(contextPosition)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;
                case 18: // Reset play progress to beginning
                    // For the track that is playing, the player seeks to 0 and the stored progress
                    // is cleared. For any other row, only the stored progress is cleared, which
                    // needs the cache service. The list is redrawn only if one of these actually
                    // happened.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean resetDone = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(contextPosition)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(contextPosition), 0);
                                }
                                resetDone = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(contextPosition), 0);
                                resetDone = true;
                            }
                            if (resetDone) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file, directly through the bound cache service or
                    // otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(contextPosition);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * The pending fields are recorded first because the dialog listener and
     * onRequestPermissionsResult read them later. The request type (1 to 3) is reused as the
     * permission request code. Once permission is granted, type 3 maps to ringtone type 4: for
     * example, an alarm request calls setTrackAs(track, 4).
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, not the parameter,
                                // because the listener runs later; a dismissal before this point
                                // clears the field to -1.
                                ActivityCompat.requestPermissions(Audio39254.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showPermissionDialog(message, requestListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio39254.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        } else {
            // Storage is already granted, so the action runs at once and the pending state is
            // cleared.
            switch (requestType) {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * The OK and Cancel buttons share one click listener, which tells them apart by the button
     * constant. Back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener requestListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, requestListener).setNegativeButton(android.R.string.cancel, requestListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 match the request types from requestStoragePermission. An interrupted request
     * delivers an empty grantResults, which acts as a denial. The pending state is cleared for
     * every code, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * The user must turn on "modify system settings" in the system screen. Request code 50 brings
     * the result back to onActivityResult, which checks again and continues to the storage step.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showPermissionDialog(message, requestListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Text for the track info dialog. It is filled by showTrackInfo or the local listeners, read
     * by onPrepareDialog, and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Holds the last uri whose stream metadata fetch came back empty, or "" after a successful
     * fetch. volatile makes a write from the listener visible to later reads on any thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Clears the task fields immediately, then does all UI work in a runnable posted to the main
     * handler. The progress dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        final AudioItem finalItem = item;
        final ShoutcastInfo finalInfo = info;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3 /* GETTING_TRACK_INFO_DIALOG */);
                    // The comparison is by identity against the shared empty() instance, which
                    // stands for "no data".
                    if (finalInfo == null || finalInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line.
                        if (finalInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newLine
                                    + newLine + finalInfo.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }

                        // A non-zero status selects the "online" label. The other lines show
                        // current and unique listeners, then the peak, the maximum and the
                        // bitrate.
                        int resourceId = finalInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(resourceId) + newLine
                                + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2 /* TRACK_INFO_DIALOG */);
                    // Reads lastBadHtml after the listener has set it, so "Invalid" is reported
                    // both when this fetch failed and when the fetch was skipped for a uri already
                    // known to be bad.
                    if (hasNewMetadata(finalItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null location or for the last uri that failed. Example: after a failed
     * fetch for stream U, lastBadHtml is U, so a second request for U shows info without fetching
     * again.
     */
    private boolean hasNewMetadata(String location) {
        boolean result = true;
        if (location == null || location.equals(lastBadHtml)) {
            result = false;
        }
        return result;
    }

    /**
     * Dialog 2 inflates the info layout into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for its scroll offset. Dismissing it with OK or cancel clears
     * showingTrackInfo so that it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alert;
        switch (id) {
            case 2 /* TRACK_INFO_DIALOG */:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    alert = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            // Dialog 3 is the indeterminate wait dialog. Cancelling it stops the running task and
            // removes the dialog, so the next showDialog(3) builds a fresh one.
            case 3 /* GETTING_TRACK_INFO_DIALOG */:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3 /* GETTING_TRACK_INFO_DIALOG */);
                        }
                    }
                });
                alert = dialog;
                break;
            default:
                alert = super.onCreateDialog(id);
        }
        return alert;
    }

    /**
     * Dialog 2 gets the title, or a placeholder when the title is empty. Each of the artist,
     * album, year, stream and description sections is hidden completely, heading and rule
     * included, when its text is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == 2 /* TRACK_INFO_DIALOG */) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View textHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View textRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView textDescription = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(trackInfoArtist);
                            textDescription.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.album_heading);
                    textRule = trackInfoView.findViewById(R.id.album_line);
                    textDescription = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(trackInfoAlbum);
                            textDescription.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.year_heading);
                    textRule = trackInfoView.findViewById(R.id.year_line);
                    textDescription = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(trackInfoYear);
                            textDescription.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textDescription = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(trackInfoShoutcast);
                            textDescription.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }

                    textHeader = trackInfoView.findViewById(R.id.description_heading);
                    textRule = trackInfoView.findViewById(R.id.description_line);
                    textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textHeader != null) {
                            textHeader.setVisibility(View.VISIBLE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.VISIBLE);
                        }
                        if (textDescription != null) {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; scrolling earlier would have no content height to move
                            // through.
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
                        if (textHeader != null) {
                            textHeader.setVisibility(View.GONE);
                        }
                        if (textRule != null) {
                            textRule.setVisibility(View.GONE);
                        }
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }

                }
            }
        } else if (id == 3 /* GETTING_TRACK_INFO_DIALOG */) {
            // Dialog 3 starts the fetch that matches the item type. Live streams use
            // StreamInfoTask unless the uri failed before. Assets and plain files go through their
            // own info tasks. Every path ends by removing dialog 3 and showing dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo results) {
                                // A usable result clears the bad marker; an empty or null result
                                // records this uri so that a later request skips the network
                                // fetch.
                                if (results != null && results != ShoutcastInfo.empty()) {
                                    lastBadHtml = "";
                                } else {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, results);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(shoutcastListener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener localListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final ShoutcastInfo results) {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3 /* GETTING_TRACK_INFO_DIALOG */);
                                        if (results == null || results == ShoutcastInfo.empty()
                                                || results.getSongTitle().length() == 0) {
                                            trackInfoTitle = item.title;
                                        } else {
                                            trackInfoTitle = item.title + " (" + results.getSongTitle() + ")";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2 /* TRACK_INFO_DIALOG */);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio39254$17(this, item));
                        metadataTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3 /* GETTING_TRACK_INFO_DIALOG */);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2 /* TRACK_INFO_DIALOG */);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(new Audio39254$17(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the posted Audio39254$19 runnable handles the UI and the
                // event records the error.
                if (handler != null) {
                    handler.post(new Audio39254$19(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request (code 50) is handled here. If access is now granted and
        // a request is still pending, the chain continues to the storage step; otherwise the
        // pending request is dropped. The base class always sees the result as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts as voice-capable unless the telephony service reports no phone radio; a missing
     * TelephonyManager is treated as capable.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused for
     * every type, and the ringtone type is refused on devices without a phone radio. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type (1, 2 or 4).
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        AudioItem item;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isVoiceCapable() && ringtoneType == 1 /* RINGTONE */) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM",
                                (android.os.Parcelable) item);
                        setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three type codes used by setTrackAs to display names and throws for any other
     * value. Every caller shown passes 1, 2 or 4.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds "title (artist, album, year)", listing only the parts that are non-empty. Example:
     * title "Psalm", empty artist, album "Book One" and no year gives "Psalm (Book One)". A remote
     * item then gets a space and its uri. An empty title falls back to the uri, and a null item
     * formats listening_to with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        String description;
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                text = description;
            } else {
                description = item.uri;
                if (description != null && description.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Play sends the local playlist's current index to the service. Pause and stop go straight to
     * the service. Previous and next use the service only while it plays this list; otherwise they
     * just move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Index 0 is used only when there is no local playlist; otherwise whatever
                    // getCurrentIndex returns is sent.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String pageName = getString(R.string.Audio39254_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39254");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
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
     * Expands the refresh action view, which shows the progress indicator, when the menu item
     * exists. Otherwise it records the request so that onCreateOptionsMenu starts the indicator
     * once the menu is built.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and also cancels any deferred start, so a late onCreateOptionsMenu
     * does not restart it.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time, because onStop drops the cached reference. When the
     * service plays this list, the seek bar's maximum is the track duration, and position and
     * duration are shown. A position or duration of -1 shows 0:00. Otherwise the bar is disabled
     * and reset to "no track".
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, nothing is
                    // recorded, or the bar shows no_track, so a live stream's changing text is not
                    // overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while the track is actually
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Every call installs a new listener that replaces the previous one. Only drags by
                // the user seek, and only while the service is on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers a full
     * expansion. The max age is passed as an extra; onCreate uses 0 when track info state was
     * restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.LOAD",
                null, this, Audio39254_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39254_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, so that slot has
     * to be set before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.action.SAVE",
                null, this, Audio39254_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39254_playlist.json");
        Audio39254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only while the service plays this playlist, so passing true is not
     * enough on its own. The play and pause buttons are always set to opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the primary color. The other modes also reset
     * the drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable with the primary and secondary tints respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * several toasts.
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
     * The label is looked up lazily and cached; while the layout lacks it, the text is silently
     * dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view is missing, because it is saved in the instance
     * state and compared against no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Reschedules itself every second while the service reports playing. The loop ends when
     * playback stops, when audioService is null, or when onStop clears seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // timeVisible starts false, so the first tick hides the label and the next one shows it
        // again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the label back to visible, so a pause that ends while the label
     * is hidden does not leave it invisible. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty name; the service maps the stored name to a
     * full path, which is then checked on disk.
     */
    private boolean cacheFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Returns the bar and the current time label to zero without touching the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // Hands the given playlist to the service, keeping its current track when the playlists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a different
        // playlist that also fails isSamePlaylist against the new one, the method returns early
        // and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when its item matches the service's current
                    // item. Otherwise the current item is found in the new list, first by item and
                    // then by uri. Example: if the playing track moved from index 5 to index 8,
                    // indexOf returns 8 and the new list starts at 8.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new list inherits the service's playback state before replacing the
                // service's list, so the UI does not read it as stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * On connect the service is taken from the binder's serviceRef and the bar is redrawn. If the
     * service holds an equivalent non-empty playlist, that object becomes the local list, so both
     * sides share one index and state. If the service has no list, it receives ours.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            /* Pick up where we left off. */
            refreshPlaybackUi();
            // A paused service restarts the blinking time, which onStop and reconnection would
            // otherwise lose.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist =  audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play here runs without the stopped-or-paused check that refreshPlaylistView
                // applies, so a requested track starts as soon as the service connects with a
                // playlist present.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // After connecting, the service is switched to the shared audio_cache.dat file, and
            // the screen's own Audio39254_cache.dat file is merged into it and deleted.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39254_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoRequest = null;
        }
    };

    private MetadataLoader trackInfoRequest;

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
     * LOADED and EXPANDED both replace the local playlist with the manager's current one, apply
     * the stored modes, sync with the service, redraw, and hand the list over when allowed. LOADED
     * also saves the list back and redraws the bar. NOT_LOADED starts an expansion. EXPANDED stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean giveToService = true;
                // && binds tighter than ||, so the handover is refused when there is no service,
                // or when the service holds a playlist that is not the same as the old local one.
                // The check runs before the local list is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    giveToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean giveToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    giveToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio39254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshing();
                return;
            }
            // The condition holds only for the ERROR action; PLAYLIST_SAVED leads to no action.
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39254.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has a
                    // visible effect, which is stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with playback, off the main
     * thread, and reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio39254 activity;

    // Main thread

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            Boolean statusChanged = (Boolean) result;
            if (!isCancelled() && statusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    // Worker thread

        @Override
        protected final Object doInBackground(Object[] params) {
            // The loop checks isCancelled before every track, so onStop's cancel(true) stops it
            // between items.
            Playlist currentPlaylist = activity.playlist;
            boolean statusChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for its
                    // current item and isSame is false, so the current-track branch below never
                    // runs.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // A record marked cached whose file is gone, or whose cache is
                            // disabled, loses its flag. A DOWNLOADED record without the flag gains
                            // it if the file exists and is reset to NONE otherwise. Example: if
                            // track 2 is flagged cached but its file was deleted, setFlag(false)
                            // runs and the list is redrawn.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream tracks
                                // start downloading. A PLAYING or STREAMING mark left on any track
                                // other than the current one becomes STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING or PLAYING while
                            // the service plays, PAUSED while it is paused, and is left unchanged
                            // otherwise.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    statusChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and DOWNLOADED reconciliation runs;
                    // tracks that need no change are skipped with continue.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                statusChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(statusChanged);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * These are null whenever they are not registered, which is how onStart and onStop know
     * whether to register or unregister them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so events for
     * another screen's list never change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent onReceiveIntent) {
            String action = onReceiveIntent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = onReceiveIntent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                onReceiveIntent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string. After any recognised state the
                // list is redrawn so that row indicators follow playback.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // When stopped, the title is blanked unless it already shows no_track, and
                        // the time stops blinking.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // A full refresh restarts the progress loop and resets the seek bar's
                        // maximum for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time; stopBlinking
                        // in the other states makes the label visible again.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached, which is from
                // refreshPlaybackUi until onStop.
                if (seekBar != null) {
                    int trackPosition = onReceiveIntent.getIntExtra(
                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = onReceiveIntent.getStringExtra(
                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the bar does not
                // already show no_track, new text is replaced by an empty title, so a stopped
                // player does not show a track name.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title as
                // it was.
                String message = onReceiveIntent.getStringExtra(
                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
