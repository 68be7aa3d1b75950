/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and mirrors the service's state in play and
 * pause buttons, a seek bar, time labels and a title. The playlist is built straight from resource
 * arrays, or, when Playlist.isExpandable says so, by Audio39292_PlaylistManager through LOAD,
 * EXPAND and SAVE intents whose results come back as local broadcasts. onStart binds the player
 * and registers three receivers, and onStop unbinds and unregisters them, so broadcast-driven
 * updates arrive only while the activity is started. Shuffle and repeat choices are stored in
 * SharedPreferences and pushed to both the local playlist and the service's playlist. Per-track
 * context menu entries open a track info dialog, set a track as a ringtone, notification or alarm
 * sound after settings and storage permission checks, share it, or control downloads and playback.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item and context
 * menu listener, so row taps, long presses and button presses all end up in methods of this
 * activity.
 */
public class Audio39292 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean sInitialized;
    static {
        sInitialized = true;
    }

    /**
     * Static, so one instance serves every Audio39292 in the process; isHelperEnabled asks it with
     * the key "none" and returns its answer as the ads flag.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Stays 0 until applyColors(int, int) receives a value other than -1; it only ever colors the
     * music_controls bar.
     */
    private int backgroundColor;
    /**
     * The starting value lasts only until applyColors(-1) at the end of onCreate. After that,
     * accentColor colors play, pause, prev, next, the title and the time labels, and tintColor
     * colors the shuffle and repeat indicators while they are inactive.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding marks a bind request already sent, so onStart does not bind again while the
     * first request is still connecting; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * cases in onContextItemSelected; with these starting values a row offers only track info and
     * share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Flipped by the blink runnable; when true the next tick shows the current-time label, when
     * false it hides it.
     */
    private boolean blinkState = false;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists yet and saved across
     * recreation under StatusText; several branches compare it with the no_track placeholder.
     */
    private String statusText;

    /**
     * Track to start once both the service and the playlist are ready, read from the AutoPlayTrack
     * extra on first creation only; -1 means none, and onServiceConnected or updateAdapter,
     * whichever uses it first, resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * True when the track arrays describe a playlist that Audio39292_PlaylistManager must load or
     * expand, rather than one built directly from resources; it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as the service and the playlist are both ready; it is
     * cleared after use, so that start happens once.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean sharePresent = true;
    private Playlist playlist;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheTask;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private MetadataLoader metadataTask;
    /**
     * Passed to ListNames.getName to build fallback share text when no track description is
     * available.
     */
    int selectedIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Hold which sound request (1 ringtone, 2 notification, 3 alarm) and which track wait for a
     * permission answer; -1 means nothing is pending. They must outlast the dialogs and system
     * screens in between, and the handlers of each answer reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Refresh menu item
    private boolean needRefresh;
    /**
     * Refresh action from the options menu; it is null until the menu is built, or when the menu
     * has no refresh item, and then refreshPending records a spinner request to replay later.
     * needRefresh above decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;

    /**
     * Created without a looper argument on the thread that builds the activity, which is the main
     * thread, so runnables posted to it run on the UI thread after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one already showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // Track info dialog
    View trackInfoView;
    /**
     * Text for the track info dialog. loadTrackInfo fills these fields and onPrepareDialog shows
     * them; they are also written to the saved state, so a rotated dialog shows the same values.
     * trackInfoScrollY brings back the scroll offset of its content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;

    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_LOADING_TRACK_INFO) so
     * onPrepareDialog knows what to load, and it is saved across recreation; if present at
     * startup, it forces a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the loading dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Volatile, so a value written on another thread is seen on the UI thread; isNewTrackInfo
     * treats a uri equal to it as not new, and that skips the stream lookup.
     */
    volatile String lastBad7Html;

    @Override
    protected final boolean isHelperEnabled() {
        boolean showAds = helper.isEnabled(this, "none");

        return showAds;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39292_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Builds the screen in a fixed order: controls and list first, then saved state, then the
     * playlist, because setTrackTitle and updateAdapter look up views that must already be
     * inflated. The service is not bound here; onStart binds it, so playback wiring happens later
     * in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the three receivers through this manager, so it is obtained before
        // anything else.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio39292_activity_title);

        // Set up our controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // A missing stub is skipped, and the buttons below are still looked up directly by id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            // Hides the stub when inflation gave no view, so it takes up no space.
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Lookups are lazy and shared with setPlayControls, which fills these fields itself if
        // they are still null; a button's listener is attached only when that view exists in the
        // inflated layout.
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

        // prev, next, shuffle and repeat are not kept in fields; their clicks go to onClick, which
        // tells them apart by view id.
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

        // The layout must contain this RecyclerView, because it is used here without a check. A
        // fixed size lets the list skip relayout of itself when the adapter contents change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore existing state
        boolean wasPlaying = false;
        // On recreation the keys written in onSaveInstanceState are read back. wasPlaying becomes
        // true only when a track info request was still pending, and that later shortens the
        // playlist's maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasPlaying = true;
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
                // Puts the saved title into the title view right away; this also sets statusText
                // again.
                setTrackTitle(statusText);
            }

            // refreshPending replays a refresh spinner once the options menu exists; needRefresh
            // decides whether the refresh item is kept at all.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not start the requested track
        // a second time.
        if(intent != null && savedInstanceState == null) {

            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

        }

        // autoPlayFirst starts false. When the manager is idle the playlist source is chosen now;
        // otherwise a load or expand is already running, and its broadcast will deliver the
        // playlist to PlaylistManagerReceiver.
        autoPlayFirst = false;
        if (!Audio39292_PlaylistManager.isLoadingOrExpanding(this)) {
            // The types and files arrays decide between a manager-backed playlist and one built
            // directly from the arrays.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio39292_track_types, R.array.Audio39292_track_files);

            if (playlistExpandable) {
                // Load the expandable playlist through the playlist manager
                needRefresh = true;
                long maxAgeMillis = 86400000; // 24 hours
                // Normally a day-old saved copy is allowed, but if the info dialog was showing or
                // a request was pending, 0 is sent as the maximum age instead.
                if (showingTrackInfo || wasPlaying) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path, load mode and owner are set in expandPlaylist, so both ways of
                // building this playlist carry the same settings.
                builder.path = "Audio39292/playlist_341749_214224_39292";
                // addTracks returns the builder that build() is then called on, so the load,
                // shuffle, repeat and owner settings go on that returned object; shuffle and
                // repeat come from saved preferences.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio39292_track_files, R.array.Audio39292_track_titles,
                        R.array.Audio39292_track_descriptions, R.array.Audio39292_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // With a resource playlist the adapter is filled at once, and no manager broadcast
                // will follow.
                updateAdapter();
            }
        } else {
            // While the manager is busy, a fresh start works out the flag itself; after recreation
            // the value saved in the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39292_track_types, R.array.Audio39292_track_files);

                needRefresh = playlistExpandable;
            }

            // If an expand is running, the spinner is requested; refreshItem is still null in a
            // new activity, so this only sets refreshPending for onCreateOptionsMenu.
            if (Audio39292_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // force the music volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad container; refreshAds repeats this later.
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);

        // Records the rotation at creation time in displayRotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the accent color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Colors the player controls. A themeColor of -1 makes the toolbar theme's primary color the
     * accent, and with no toolbar theme the accent keeps its current value; any other value
     * becomes the accent directly. tintColor starts as the accent and becomes the theme's
     * secondary color when a toolbar theme exists.
     */
    private void applyColors(final int themeColor) {
        if (themeColor == -1) {

            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }

        tintColor = accentColor;

        // Looked up again for this second step, because the themed lookup above runs only in the
        // -1 branch.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarTheme),
                accentColor);
        }

        ImageView b = (ImageView)findViewById(R.id.play);
        if (b != null) {
            // SRC_IN paints the color over the icon's opaque pixels only, so the whole glyph takes
            // the color while keeping its shape.
            b.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView)findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView)findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(accentColor);
        }

        v = (TextView)findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(accentColor);
        }

        b = (ImageView)findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView)findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in tintColor; updateShuffleIcon and updateRepeatIcon later
        // switch an active mode to accentColor.
        b = (ImageView)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (TextView)findViewById(R.id.time_total);
        if (v != null) {
            v.setTextColor(accentColor);
        }
    }

    /**
     * Base class hook. A backgroundColor of -1 leaves the control bar unchanged. The accent is
     * always forwarded, so an accent of -1 falls back to the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            // This lookup finds the bar only if the root of the controls layout carries the
            // music_controls id; setInflatedId(View.NO_ID) in onCreate leaves that id in place.
            LinearLayout statusLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (statusLayout != null) {
                statusLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyColors(accentColor);
    }

    /**
     * Gives "audio_event"; the type string is lowercased first.
     */
    private static String getEventName(){
        return "Audio".toLowerCase() + "_event";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the service instance from the binder's serviceRef, then calls changeFile and
        // mergeAndDelete in that order with the two cache file names.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio39292_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the cache flag and metadataTask are reset; cacheService keeps pointing at the
            // old instance.
            cacheBound = false;
            metadataTask = null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. The seek bar is refreshed first,
        // then the playlist is matched against whatever the service already holds, and pending
        // auto-play starts last, so the service has this playlist before the play intent is sent.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service on this playlist starts the time label blinking, just as the Paused
            // broadcast would.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {

                    // An idle service with no tracks adopts this playlist. If the service already
                    // plays the same playlist, the activity switches to the service's instance, so
                    // both share one current index and state. A different playlist is left playing
                    // untouched.
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList == null || playingList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSamePlaylist(playingList)) {
                            playlist = playingList;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playingList);
                            }
                        }
                    }

                    // An explicit track from the intent wins over autoPlayFirst; both are cleared,
                    // so the start happens only once per creation.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Icons are refreshed from saved preferences, not from the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible, with the timing
        // set by BlinkTimer; resetTitleBlink and onDestroy stop it.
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

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second while it plays. A position of -1 means none is known, so
        // the bar gets -1 and the label shows 0:00. It reposts itself only while isPlaying is
        // true, so pausing ends the loop, and updateSeekBar starts a new one.
        @Override
        public void run() {
            if (audioService == null) { return; }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String progress = TimeFormatter.format(seekPosition);
                    setCurrentTime(progress);

                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Uses a fixed file name, so repeat and shuffle choices live under that name rather than in
     * the per-activity file that getPreferences gives savePosition and updateAdapter.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * icon and saved preferences. commit writes before returning, so getRepeatMode sees the new
     * value at once. A null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        final Playlist.RepeatMode playlistMode = mode;
        updateRepeatIcon(playlistMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for shuffle, but the lists are reordered as well. The local playlist is
     * shuffled first. The service's list is shuffled only if its order now differs from the local
     * one, so when both fields hold the same instance, as after onServiceConnected adopts the
     * service's list, it is not shuffled twice. SEQUENTIAL changes the mode without reordering
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist shuffleList = null;
        if (audioService != null) {
            shuffleList = audioService.getPlaylist();
        }

        if (shuffleList != null) {
            shuffleList.shuffleMode = mode;
            // With no local playlist, the service's list is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !shuffleList.hasSameOrder(playlist) : true)) {
                shuffleList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Saved preferences win, with OFF as the default when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * to the playlist or the service runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Check saved preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("REPEAT_MODE",
                                                        Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(playlistModeName);
        }

        // Otherwise fall back to the playlist or the service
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
     * Mirrors getRepeatMode for shuffle, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Check saved preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // Otherwise fall back to the playlist or the service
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
     * Records the top fully visible row, plus the playlist's playback state and current index, in
     * this activity's own preferences. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION and 0 is stored, so updateAdapter
     * scrolls back to the top.
     */
    private void savePosition() {
        if (layoutManager == null) { return; }

        final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        final int listIndexToSave = (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndexToSave);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
    }

    /**
     * Pins or removes the share item and keeps or removes the refresh item. Building the menu is
     * the first moment refreshItem exists, so a spinner requested earlier through refreshPending
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (sharePresent) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            // With no refresh item, showRefreshProgress and hideRefreshProgress only change
            // refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries match saved
     * preferences. SEQUENTIAL checks off and any other shuffle mode checks on; ONE_TRACK checks
     * single, ALL_TRACKS checks all, and anything else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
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
            // This entry answers with the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so updateAdapter can restore it
                // when PLAYLIST_EXPANDED arrives. Two analytics events follow, one labelled with
                // the activity id and one without a label.
                savePosition();
                expandPlaylist();

                final String eventName = getEventName();
                final String eventLabel = getString(R.string.Audio39292_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39292");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // Repeat entries are handled here only when a playlist exists; otherwise handled stays
            // false and the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share text is chosen in this order: the service's now-playing text (skipped when
            // empty or equal to the no_track placeholder) with the uri appended for remote items;
            // then the local playlist's current item through buildShareText; then the listening_to
            // string around ListNames.getName for selectedIndex.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ListNames.getName(this, selectedIndex))
                        : shareText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false after the change, so the superclass also receives these shuffle
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes through a service intent built from the service's own stop action and
            // class, not through a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Rebinds the player, registers the receivers and refreshes the seek bar. On a fresh bind the
     * refresh runs before the connection completes, so the bar may show the idle state until
     * onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is skipped when the service is already bound or a bind is already in flight.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START",
                                                null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so they only see broadcasts sent
        // inside this app's process. The null checks, together with onStop setting the fields to
        // null, keep a receiver from being registered twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Runs when the activity comes back after being stopped. For a manager-backed playlist, an
     * EXPANDED status starts another expand and SAVED reloads with a one-day limit; any other
     * status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio39292_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                 expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);

            } // Otherwise expand is in progress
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
     * Scroll position and playback index are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds the player and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio39292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Setting these cached views to null makes setTrackTitle and updateSeekBar look them up
        // again; updateSeekBar also takes a null titleView as its cue to rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any running info task, clears the pending item and drops the service reference
     * before the superclass tears down; the blink timer is stopped so no further ticks change the
     * label.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;

        audioService = null;

        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is written only while a request
     * is pending, so its presence alone tells onCreate to treat the playlist as stale.
     * TrackInfoScrollY is taken from the live view and written only while the dialog shows;
     * otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio39292_PlaylistManager.class);

        // Update with latest shuffle and repeat settings before expanding
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Builds a playlist carrying the current path, modes and owner and hands it to the manager
        // before the EXPAND intent is sent; when PLAYLIST_EXPANDED arrives, the receiver reads the
        // result back with getCurrentPlaylist.
        builder.path = "Audio39292/playlist_341749_214224_39292";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio39292_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives the ids of the four resource arrays, not their contents, plus the
        // file name to save to and a flag asking it to save once expanded.
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                                    R.array.Audio39292_track_files);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                                    R.array.Audio39292_track_titles);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    R.array.Audio39292_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    R.array.Audio39292_track_types);
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                                    "Audio39292_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner appears at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row stored by savePosition. If the service is connected it also handles pending auto-play;
     * without a service the auto-play fields stay set for onServiceConnected.
     */
    private void updateAdapter() {
        if (playlistView == null) { return; }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio39292));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // && binds more tightly than ||, so the track starts when the service is
                    // stopped, or when it is paused on a different playlist. A service that is
                    // playing, or paused on this same playlist, is left alone, and autoPlayIndex
                    // is cleared in every case.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else {
                    // Without a pending first-track start, nothing more is done.
                    if (!autoPlayFirst) {
                        return;
                    }

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }

                autoPlayFirst = false;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) { return; }

        playTrack(position);

        final String eventName = getEventName();
        final String eventLabel = getString(R.string.Audio39292_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39292");
    }

    /**
     * Moves the local cursor, hands the whole playlist to the service and sends a play intent with
     * the index. The item comes from the adapter; if the adapter has none at that position, the
     * method returns after the cursor has already moved. Without a service, nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem trackToPlay = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (trackToPlay == null) { return; }

        if (audioService != null) {
            // Put the playlist into the playing state
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Start the selected track
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
            startService(playIntent);
            // A null titleView makes the next updateSeekBar rewrite the title from the service.
            titleView = null;

            // When the connection was lost, the play intent is also used as the bind intent, and
            // onServiceConnected refreshes the UI once it arrives; otherwise the seek bar is
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Show track info
    ////////////////////////////////////////////////////////////////////////////////////////////////

    void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata)
    {

        // No loading
        trackInfoLoader = null;
        // Called by the info task listeners and the error paths once a result is in. The request
        // is marked finished before the post, so a state save taken in between records no pending
        // item.
        pendingItem = null;

        // Show dialog
        if (handler != null) {
            // Dialog calls are posted to the UI thread through the handler, so this also works
            // when called from a task's callback; every field update below happens inside the
            // runnable.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The loading dialog is removed rather than dismissed, so the next request
                    // builds it again through onCreateDialog.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // Update text in UI
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        // Empty metadata, compared by identity with ShoutcastInfo.empty(), means a
                        // file or a stream without info: the title is the item's title, and the
                        // stream section stays hidden.
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";

                    } else {
                            // Build track metadata string
                            String eol = System.getProperty("line.separator");
                            if (metadata.getSongTitle().length() > 0) {
                                // A stream that reports a song shows it below the item title after
                                // a blank line; for item title "Track A" and song "Song B" the
                                // text is "Track A", an empty line, then "Song B".
                                trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
                            }
                            else {
                                trackInfoTitle = audioItem.title;
                            }

                            // Five lines: online or offline from status (any non-zero value counts
                            // as online), then current and unique listeners, peak, maximum and
                            // bitrate.
                            trackInfoShoutcast = getString(metadata.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)+ eol +
                                    getString(R.string.metadata_current_listeners,
                                                        metadata.currentListeners, metadata.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners,
                                                        metadata.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners,
                                                        metadata.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate,
                                                        metadata.bitrate);
                    }

                    // Artist, album and year are blank here (a file's tags come through
                    // Audio39292$17), so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // A new result always opens at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Counts whether isNewTrackInfo judged the uri as new.
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");

                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");

                    }
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isNewTrackInfo(String uri)
    {
        // Check if uri has been found to be invalid
        boolean valid = (uri != null && !uri.equals(lastBad7Html));
        // A null uri, or one equal to lastBad7Html, counts as not new; any other uri counts as
        // new.
        return valid;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog supplies the container, which
                // is why InflateParams is suppressed; the view is kept for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dlg, int which) {
                                            // Both ways out clear the flag, so a later recreation
                                            // does not reopen the dialog.
                                            showingTrackInfo = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dlg) {
                                            showingTrackInfo = false;
                                        }
                                    })
                                    .create();
                break;

            case DIALOG_LOADING_TRACK_INFO:
                // An indeterminate spinner. Cancelling it stops the running task and removes the
                // dialog, so a later request builds it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo
        // fields into the view; for the loading dialog it starts the lookup for pendingItem.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is shown without a finished request, or before its
            // view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream, description) follows one rule: a null or
            // empty value hides heading, divider and text together; otherwise all three show with
            // the value.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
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

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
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

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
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

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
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

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);

                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);


                    // The saved offset is applied in a posted runnable, after the text has been
                    // laid out, so the scroll range can reach it; this happens only when a
                    // description is present.
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }

        } else if (dialogId == DIALOG_LOADING_TRACK_INFO) {
            // Copies pendingItem into a local; the listeners below keep using this copy even if
            // the field changes.
            final AudioItem requestedItem = pendingItem;
            if (requestedItem != null) {
                // Live streams query their info with StreamInfoTask, unless isNewTrackInfo rejects
                // the uri; in that case the dialog is filled at once with empty metadata.
                if (requestedItem.type.isLiveStream()) {
                    if (isNewTrackInfo(requestedItem.uri)) {

                        // Check for track info
                        pendingItem = requestedItem;
                        TrackInfoTask.Listener loader =
                                new TrackInfoTask.Listener() {

                                    public void onTrackInfo(final ShoutcastInfo metadata) {
                                        loadTrackInfo(requestedItem, metadata);
                                    }
                                };

                        // trackInfoLoader is assigned before execute, so the loading dialog's
                        // cancel handler can reach the task.
                        StreamInfoTask infoTask = new StreamInfoTask(new Audio39292$16(this, requestedItem));
                        trackInfoLoader = infoTask;
                        String[] urls = { requestedItem.uri };
                        infoTask.execute(urls);

                    } else {
                        loadTrackInfo(requestedItem, ShoutcastInfo.empty());
                    }

                } else {
                    // File info
                    pendingItem = requestedItem;
                    MetadataListener loader =
                            new MetadataListener() {

                                public void onMetadataLoaded(final TrackMetadata info) {
                                    loadTrackInfo(requestedItem, ShoutcastInfo.empty());
                                }
                            };

                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio39292$17(this, requestedItem));
                        trackInfoLoader = assetTask;
                        try {
                            String fileName = requestedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Joins the playlist folder and the item uri: folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
                            // "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when no asset at that path can be opened,
                            // and the catch below handles that.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is cleared. The loading
                            // dialog gives way to the title and description from a posted runnable,
                            // after the current prepare call has returned.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio39292$18(this, requestedItem));
                            }
                        }
                        // Returns so the FileInfoTask branch below does not also run for an asset.
                        return;
                    }

                    FileInfoTask infoTask = new FileInfoTask(new Audio39292$17(this, requestedItem));
                    trackInfoLoader = infoTask;
                    String[] urls = { requestedItem.uri };
                    infoTask.execute(urls);
                }
            } else {
                // There is no pending item, for example after recreation without one. The loading
                // dialog is removed, a toast says so, and the case is counted.
                if (handler != null) {
                    handler.post(new Audio39292$19(this));
                }

                // Counted at once; the posted runnable runs later.
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Builds the menu for one row. Group ids name the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share), and the item id carries the track index, which
        // onContextItemSelected reads back. Without a playlist, or with an invalid index, the menu
        // stays empty.
        if (playlist != null) {
            if (!playlist.isValidIndex(index)) { return; }

            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the optional sound and share entries, under a generic
                // header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio, as checked by
            // canSetRingtone.
            if (ringtoneEnabled && canSetRingtone()) {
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

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks entries not
        // built there, and those go to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 6 and 1 to 4 come from this activity's menu; groups 11 to 19 are handled here
        // too, and only the default case passes items on.
        switch (item.getGroupId()) {
            case 6: {
                if (playlist == null)  {
                    return true;
                }

                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null) {
                    return true;
                }

                selectedItem.type.isLiveStream();
                // Only records the request; onPrepareDialog for the loading dialog starts the
                // actual lookup.
                pendingItem = selectedItem;
                showDialog(DIALOG_LOADING_TRACK_INFO);
                break;
            }

            case 1:
                if (!ringtoneEnabled) { return true; }

                // The order is fixed: system write-settings access first, then storage permission,
                // then setAsSound. The group number also serves as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                if (!canWriteSettings()) {
                    requestWriteSettings(1, index);
                } else {
                    requestStoragePermission(1, index);
                }
                break;

            case 2:
                if (!notificationEnabled) { return true; }

                if (!canWriteSettings()) {
                    requestWriteSettings(2, index);
                } else {
                    requestStoragePermission(2, index);
                }
                break;

            case 3:
                if (!alarmEnabled) { return true; }

                if (!canWriteSettings()) {
                    requestWriteSettings(3, index);
                } else {
                    requestStoragePermission(3, index);
                }
                break;

            case 4: {
                if (!shareEnabled) { return true; }

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String shareText = buildShareText(audioItem);

                        // Falls back to the list name when buildShareText gives an empty string.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    ListNames.getName(this, selectedIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            }

            case 11: {
                if (playlist == null) {
                    return true;
                }

                AudioItem selectedItem = playlist.getItem(index);
                // Download-and-play needs a downloadable item that is not a live stream; other
                // items are ignored.
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    return true;
                }

                // The request code comes from IdGenerator.next(). PendingIntents with equal
                // intents and the same request code are treated as one, so the load PendingIntent
                // gets its own code for the same reason.
                int cacheRequestId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String currentUrl = selectedItem.uri;
                String currentTitle = selectedItem.title;

                // The play intent carries the track index, player type, playlist id, the manager's
                // action prefix and the title when there is one, so another component can send it
                // later through the PendingIntent.
                Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY",
                                            null, this, AudioService.class);

                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio39292_PlaylistManager.getActionPrefix());
                if (currentTitle != null && !currentTitle.isEmpty()) {
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", currentTitle);
                }

                Intent loadIntent = Audio39292_PlaylistManager.createLoadIntent(this,
                                                            "Audio39292_playlist.json");
                PendingIntent loadPlaylist = PendingIntent.getService(this,
                                                            IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                // Starts the selected track once it has been downloaded
                PendingIntent playPending = PendingIntent.getService(this,
                                        cacheRequestId, playIntent, 0);

                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY true and the pending play intent goes to AudioCacheService.
                if (playPending != null) {
                    if (cacheService != null) {
                        cacheService.startDownload(currentUrl, false, true, playPending);

                    } else {
                        Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);

                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", currentUrl);
                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);

                        downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", playPending);
                        startService(downloadIntent);
                    }

                    final String eventName = getEventName();
                    final String eventLabel = getString(R.string.Audio39292_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39292");

                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 12: {
                if (playlist == null)  {
                    return true;
                }

                AudioItem selectedItem = playlist.getItem(index);
                // Plain download: same checks as above, but no play intent is attached and
                // AUTOPLAY is false.
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    return true;
                }

                String currentUrl = selectedItem.uri;

                if (cacheService != null) {
                    cacheService.download(currentUrl);

                } else {
                    Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", currentUrl);
                    downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            case 13: {
                // Cancelling needs a bound cache service; without one the selection is ignored.
                if (playlist == null || cacheService == null)  {
                    return true;
                }

                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null) {
                    return true;
                }

                String currentUrl = selectedItem.uri;

                cacheService.cancelDownload(currentUrl);
                break;
            }

            case 14:
            case 15: {
                // Both group ids play the track and count the same analytics event.
                playTrack(index);

                final String eventName = getEventName();
                final String eventLabel = getString(R.string.Audio39292_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39292");
                break;
            }

            case 16: {
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; otherwise the selection is ignored.
                if (audioService != null) {
                    boolean isPlayingPlaylist = false;

                    if (playlist != null) {
                        Playlist playingList = audioService.getPlaylist();
                        isPlayingPlaylist = (playlist.isSamePlaylist(playingList)
                                &&
                                playlist.isCurrentIndex(index));

                    }

                    if (isPlayingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null) {
                    boolean isPlayingPlaylist = false;

                    if (playlist != null) {
                        Playlist playingList = audioService.getPlaylist();
                        isPlayingPlaylist = (playlist.isSamePlaylist(playingList)
                                &&
                                playlist.isCurrentIndex(index));

                    }

                    if (isPlayingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 18: {
                // Rewinds a track to the start. For the current track of the playlist the service
                // is playing, the player seeks to 0 and the cached progress is reset; any other
                // track only has its cached progress reset, which needs a bound cache service.
                // Rows refresh only when something changed.
                if (audioService != null && playlist != null) {
                    boolean ok = false;

                    Playlist playingList = audioService.getPlaylist();
                    boolean isPlayingPlaylist = (playlist.isSamePlaylist(playingList)
                            &&
                            playlist.isCurrentIndex(index));

                    if (isPlayingPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        ok = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        ok = true;
                    }

                    if (ok) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist == null)  {
                    return true;
                }

                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null) {
                    return true;
                }

                String currentUrl = selectedItem.uri;

                // Deletes through the bound cache service if there is one, otherwise through a
                // DELETE intent to AudioCacheService.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(currentUrl);

                } else {
                    Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE",
                            null, this.getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", currentUrl);
                    startService(deleteIntent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, including groups that ended up doing
        // nothing.
        return true;
    }

    /**
     * Stores the pending request, then either runs it at once (permission already granted), shows
     * a rationale dialog first, or asks directly; requestType 1, 2 or 3 is used as the permission
     * request code.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {

        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String warning = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okRequest = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                // The request code comes from the field because this listener runs
                                // after the method has returned.
                                ActivityCompat.requestPermissions(Audio39292.this,
                                        new String[] { permission },
                                        pendingPermissionType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other button clears the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelRequest = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(warning, okRequest, cancelRequest);

            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestType);
            }

        } else {
            // We had permission, run the request
            switch (requestType) {
                // With permission already held, the sound is set immediately and the pending state
                // is cleared.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument; a back
     * press or a tap outside the dialog goes to cancelRequest.
     */
    private void showPermissionDialog(String warning, DialogInterface.OnClickListener okRequest,
                                      DialogInterface.OnCancelListener cancelRequest) {

        new AlertDialog.Builder(this).setMessage(warning)
                .setPositiveButton(android.R.string.ok, okRequest)
                .setNegativeButton(android.R.string.cancel, okRequest)
                .setOnCancelListener(cancelRequest)
                .create().show();

    }


    /**
     * Matches request codes 1, 2 and 3 from requestStoragePermission. An empty grantResults array,
     * which the platform returns when the request was interrupted, counts as a refusal. The
     * pending fields are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write access is needed and, on OK, opens the system screen for this package
     * with request code 50; the pending request is kept until onActivityResult checks the answer.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        String warning = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okRequest = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri opens the settings page for this app only.
                        writeIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(writeIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelRequest = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(warning, okRequest, cancelRequest);
    }

    /**
     * Below Android 6.0 (M) there is no runtime check and writing counts as allowed; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                allowed = false;
            }
        }
        return allowed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. Its result code is not used, only
        // whether canWrite now holds; if it does and a request is still pending, the flow moves on
        // to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean canSetRingtone()
    {
        // Only a device whose TelephonyManager reports PHONE_TYPE_NONE is refused; a missing
        // TelephonyManager counts as able.
        boolean can = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            can = false;
        }

        return can;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setAsSound(int index, int type)
    {
        // Check external storage
        String storageState = Environment.getExternalStorageState();
        // Checks run in this order, each ending with a toast: external storage mounted, playlist
        // present, valid index with an item, item not a live stream, and a phone radio for
        // ringtones. Only when all pass is SetRingtoneService started with the item, the playlist
        // folder and the RingtoneManager type.
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            String toast = getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeName(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            return;
        }

        // Check playlist
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get item from playlist
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String toast = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            return;
        }

        if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", type);

        startService(ringtoneIntent);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String buildShareText(AudioItem audioItem) {

        // Builds the text placed inside listening_to. A titled item gets album, artist and year in
        // parentheses, joined by commas with empty ones skipped, then the uri for remote items:
        // title "T", album "A", no artist and year "Y" give "T (A, Y)". An untitled item uses its
        // uri alone or an empty string, and a null item uses an empty string.
        String audioDescription = "";
        if (audioItem != null)
        {
            audioDescription = audioItem.title;
            if (audioDescription == null || audioDescription.length() <= 0)
            {
                audioDescription = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    audioDescription = audioItem.uri;
                }

            }
            else
            {
                // The local named title holds the album.
                final String title = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasTitle = (title != null && title.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasTitle || hasArtist || hasYear)
                {
                    audioDescription += " (";

                    if (hasTitle)
                    {
                        audioDescription += title;
                        if (hasArtist)
                        {
                            audioDescription += ", " + artist;
                        }

                        if (hasYear)
                        {
                            audioDescription += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        audioDescription += artist;
                        if (hasYear)
                        {
                            audioDescription += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        audioDescription += year;
                    }

                    audioDescription += ")";
                }

                if (audioItem.isRemote())
                {
                    if (audioDescription.length() > 0)
                    {
                        audioDescription += " ";
                    }

                    audioDescription += audioItem.uri;
                }
            }
        }
        else
        {
            audioDescription = "";
        }

        String shareText = getString(R.string.listening_to, audioDescription);
        return shareText;
    }

    @Override
    public void onClick(View view) {
        // Handles the transport controls by view id. Play, pause and stop send service intents;
        // prev and next go through the service only when it plays this playlist; shuffle toggles
        // and repeat cycles.
        if (view == null) return;

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Put the playlist into the playing state
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // Start the selected track
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Play resumes from the local playlist's current index, or from 0 when there is no
                // playlist.
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                                            playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                final String eventName = getEventName();
                final String eventLabel = getString(R.string.Audio39292_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39292");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(id == R.id.prev) {
            // When the service is not playing this list, prev and next only move the local
            // playlist's position and refresh the rows; nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            final Playlist.ShuffleMode mode = getShuffleMode();
            final String toastText;
            // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (id == R.id.indicator_repeat) {

            final Playlist.RepeatMode mode = getRepeatMode();
            final Playlist.RepeatMode nextMode;
            final String toastText;

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (mode) {
                case OFF:
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(nextMode, toastText);
                    break;

                case ONE_TRACK:
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(nextMode, toastText);
                    break;

                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(nextMode, toastText);
                    break;

                default:
                    break;
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is connected, a local playlist exists, and isSamePlaylist
        // matches it against the service's playlist; most control updates and the receiver below
        // depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registered in onStart and removed in onStop, so it updates the controls only while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure we aren't getting broadcasts from another activity's playlist
            if (!isPlayingPlaylist()) { return; }

            // The state name must match a PlaybackState constant, or valueOf throws. Preparing
            // shows the new title and resets progress; Playing restarts seek bar polling; Paused
            // blinks the time; Stopped zeroes the bar and clears the title. Rows are refreshed
            // after every state.
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                // Get current state
                String stateText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);

                // Update UI
                AudioService.PlaybackState mediaState = AudioService.PlaybackState.valueOf(stateText);
                switch (mediaState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        setPlayControls(true);
                        resetTitleBlink();
                        break;

                    case Paused: {
                        setPlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            // Looked up again here because onStop sets the field to null.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayControls(false);
                        resetTitleBlink();

                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the new playback text
                String playbackText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is dropped when the
                // service is stopped and the current title is not the placeholder, so a stopped
                // player shows a blank title.
                if (playbackText == null || playbackText.length() == 0) {
                    playbackText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // If the audio service is stopped, never show anything
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                playbackText = "";
                            }
                        }
                    }
                }

                // Update the UI
                setTrackTitle(playbackText);

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title
                // alone.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
         * playlist with the preferred modes, sync it into the service and refresh the list and
         * icons; LOADED also saves it and restores blinking, and EXPANDED hides the spinner.
         * NOT_LOADED starts an expand, SAVED is ignored, and ERROR hides the spinner only for
         * ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local one: true when the service has no playlist or plays this
                // one.
                boolean keepPlaying = audioService != null
                                                &&
                                            (audioService.getPlaylist() == null
                                                || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist and the UI untouched.
                Playlist tmpPlaylist = Audio39292_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // For a service that had no playlist or played the old one, this repeats the
                    // hand-over that syncServicePlaylist already makes in most cases.
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying = audioService != null
                                                &&
                                            (audioService.getPlaylist() == null
                                                || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpPlaylist = Audio39292_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local hides the statusText field, so the title text is not changed.
                String statusText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Hands the new playlist to the service, keeping the current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field before calling, so matches(playlist)
        // compares the service's list with newPlaylist itself. If the service's list is a
        // different playlist, the method returns early and leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.sync();
                // When the lists do not match but are the same playlist, the service's cursor is
                // kept only if its item is still the one the service is on. For example, with
                // cursor 4 pointing at the service's current item, index 4 is applied to
                // newPlaylist; if item 4 differs and the current item sits at 6 in newPlaylist,
                // the lookup by item, then by uri, gives 6.
                if (!playingList.matches(playlist)) {
                    if (!playingList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = playingList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(playingList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one beyond the new list, leaves the new list's cursor as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whether or not the lists matched.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist at all; newPlaylist is then handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showRefreshProgress() {
        // When the menu item exists the spinner expands now; otherwise refreshPending makes
        // onCreateOptionsMenu show it once the menu is built.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void hideRefreshProgress() {
        // Always clears refreshPending, so a spinner requested before the menu existed is not
        // shown later.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateSeekBar() {
        // Reset slider
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Rebuilds the seek bar state. When the service plays this playlist, the bar is enabled,
        // its max is set to the duration, progress and time labels are filled, polling starts if
        // playing, and a user-drag listener is attached; otherwise everything resets to the idle
        // state with the no_track title.
        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped (after onStop or
                    // playTrack) or when the title is empty or the placeholder, so an error
                    // message set by a broadcast survives ordinary refreshes.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 means unknown and shows 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String progress = TimeFormatter.format(currentPosition);
                        setCurrentTime(progress);

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        String duration = TimeFormatter.format(totalDuration);
                        setTotalTime(duration);

                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Each call made while playing posts another poll; progressUpdater reposts
                        // itself from there.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from polling and broadcasts
                        // report fromUser as false and are ignored.
                        if (!fromUser || audioService == null) { return; }

                        if (isPlayingPlaylist()) {
                            // Move the playback position
                            audioService.seekTo(newProgress);
                        }
                        // The label follows the drag even when the service plays another list,
                        // though the position moves only for this one.
                        setCurrentTime(TimeFormatter.format(newProgress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                setPlayControls(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long requestedMaxAgeMillis) {
        // Asks the manager to load the saved JSON file with the given age limit as an extra; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.action.LOAD",
                null, this, Audio39292_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39292_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", requestedMaxAgeMillis);

        startService(loadIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void savePlaylist() {

        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
        // because the intent carries only the file name.
        Intent saveIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39292.PlaylistManager.action.SAVE",
                null,this, Audio39292_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39292_playlist.json");

        Audio39292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setPlayControls(boolean playing)
    {
        // Exactly one of the two buttons shows: pause when playing is true and the service plays
        // this playlist, play otherwise.
        final boolean visible = (playing && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        // SHUFFLE shows in accentColor; SEQUENTIAL and any other mode restore the shuffle drawable
        // in tintColor.
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in
        // accentColor; OFF and any other mode use the plain drawable in tintColor.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch(mode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next line sets a new filter that replaces this one, so the accent color
                    // is what shows.
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showToast(String toastText)
    {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setTotalTime(String time) {
        // The time labels and the title are looked up on first use and cached in fields.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the new title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void resetTitleBlink() {
        // Stops blinking and forces the time label visible, since a tick may have left it hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache service's record for each track with the files on disk and with
     * playback. doInBackground reads the activity's fields from a worker thread, and the activity
     * field has to be set before execute. It returns whether any record changed, and onPostExecute
     * refreshes the rows only then.
     */
    final class CacheStatusTask extends AsyncTask<Object, Integer, Object> {
        Audio39292 activity;

        @Override
        protected Object doInBackground(Object... paramArgs) {
            boolean cacheUpdated = false;

            if(activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, every cached record fails the validity test below and is
                // marked as not cached.
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean removeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nextTrack = activePlaylist?
                                        activity.audioService.getCurrentItem()
                                        :
                                        AudioItem.empty();
                    int fileCount = activity.playlist.size();
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isActiveTrack = audioItem.isSameAs(nextTrack);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A record marked cached stays cached only with caching enabled
                                // and a non-empty file name whose file exists; otherwise its flag
                                // is cleared.
                                if (item.cached) {
                                    boolean isValid = (cacheAllowed
                                            &&
                                            activity.cacheService != null
                                            &&
                                            item.fileName != null
                                            &&
                                            item.fileName.length() > 0
                                            &&
                                    new File(activity.cacheService.getFilePath(item.fileName)).exists());

                                    if (!isValid) {
                                        activity.cacheService.setFlag(uri, false);
                                        cacheUpdated = true;
                                    }

                                } else if (item.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = (cacheAllowed
                                            &&
                                            activity.cacheService != null
                                            &&
                                            item.fileName != null
                                            &&
                                            item.fileName.length() > 0
                                            &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists());

                                    if (isValid) {
                                        activity.cacheService.setFlag(uri, true);

                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState status = item.state;

                                // QUEUED items start downloading when auto-download is on, but
                                // only if they are downloadable and not live streams.
                                if (removeQueued && status == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }

                                } else if (status
                                        == CacheItem.CacheState.PLAYING
                                        ||
                                        status
                                                == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the active one becomes STOPPED.
                                    if (!activePlaylist || !isActiveTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The active track's state then comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused; a stopped service leaves
                            // the state as it is.
                            if (activePlaylist && isActiveTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                } // Otherwise stopped
                            }
                        }
                    }

                } else {
                    // Service not bound

                    int fileCount = activity.playlist.size();
                    // Without a service, only the file checks run, and playback states are left
                    // alone.
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean isValid = (cacheAllowed
                                            &&
                                            activity.cacheService != null
                                            &&
                                            item.fileName != null
                                            &&
                                            item.fileName.length() > 0
                                            &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists());

                                    if (!isValid) {
                                        activity.cacheService.setFlag(uri, false);
                                        cacheUpdated = true;
                                    }

                                } else if (item.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = (cacheAllowed
                                            &&
                                            activity.cacheService != null
                                            &&
                                            item.fileName != null
                                            &&
                                            item.fileName.length() > 0
                                            &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists());

                                    if (isValid) {
                                        activity.cacheService.setFlag(uri, true);

                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }

            }

            // Boxed to fit the Object result type; onPostExecute unboxes it.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onPostExecute(Object updated) {
            // A cancelled task refreshes no rows, and a run with no changes skips the refresh.
            if (!isCancelled() && (Boolean)updated) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
