/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService. It keeps the transport buttons, seek bar and title
 * in step with the service's local broadcasts. onStart binds the service and registers three
 * receivers, and onStop undoes each of these; onServiceConnected then reconciles the activity's
 * playlist with the one the service already holds. Expandable playlists are loaded, expanded and
 * saved by Audio39268_PlaylistManager, whose results arrive as broadcasts that replace the shared
 * playlist field. A row context menu offers track info, sharing and setting a track as ringtone,
 * notification or alarm sound, each behind settings and storage permission checks.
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
 * The activity is its own click listener for the control buttons and its own adapter callback
 * target, so row taps and row context menus from PlaylistAdapter land on the same instance that
 * holds the playlist and service references.
 */
public class Audio39268 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
     * being registered twice, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView currentTimeView;
    /**
     * Set by applyColors only when a background other than -1 is passed; otherwise it keeps its
     * previous value.
     */
    private int controlsBackgroundColor;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * serviceStarting is set when a bind is requested and serviceBound once onServiceConnected
     * runs. onStart binds only when both are false, so a bind already in flight is not requested a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Passed to ListNames.getName by both share paths when no other share text could be built.
     */
    int currentPosition = -1;
    private View trackInfoView;
    /**
     * The playlist the list shows. It is replaced when the playlist manager reports a load or
     * expansion, and onServiceConnected may swap it for the service's own instance so both sides
     * work on one object.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    private static boolean isFirstRun = true;
    /**
     * Together with permissionTrack, -1 means no request is pending. The type is 1 for ringtone, 2
     * for notification and 3 for alarm, and it doubles as the runtime permission request code, so
     * onRequestPermissionsResult can switch on it directly.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;
    /**
     * True when Playlist.isExpandable reports the resource track list needs expanding; the
     * playlist then comes from the playlist manager's broadcasts instead of being built in
     * onCreate, and onStop, onRestart and the refresh action all depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Read by refreshList and onServiceConnected to start track 0; onCreate sets it to false and
     * each of those methods clears it after acting on it.
     */
    private boolean reloadPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * accentColor tints play, pause, prev, next and the time and title texts; tintColor tints the
     * shuffle and repeat indicators while those modes are off. Both are recomputed by
     * applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it. Saved across
     * recreation so onPrepareDialog knows whether to refill the dialog.
     */
    boolean showingTrackInfo;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private MetadataLoader cacheListener;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only the entries whose flag is true are added by onCreateItemContextMenu, and
     * onContextItemSelected checks the same flags again before acting on groups 1 to 4.
     */
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Cancelled with interruption and dropped in onStop, so a sync never outlives the started
     * state of the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Flipped on every run of blinkRunnable, so the current time view alternates between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; track
     * info callbacks use it to touch dialogs and views from there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation; -1
     * means none. Consumed and reset to -1 by refreshList or onServiceConnected, whichever first
     * sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so every instance of this screen shares it; isHelperEnabled asks it with the value
     * "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not yet created or the refresh entry was
     * removed; showRefresh and hideRefresh only touch the action view when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner request made before the menu item existed, so onCreateOptionsMenu
     * can show the spinner once the item is there. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; it is true for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * One toast reused by showToast, so repeated shuffle or repeat taps replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    public Audio39268() {
    }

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
        return getString(R.string.Audio39268_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which always follows onCreate, uses it to register the
        // three receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio39268_activity_title);
        // The controls layout is inflated into the stub at runtime. setInflatedId(NO_ID) lets the
        // inflated views keep their own ids, so the findViewById calls below find the buttons
        // inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayButtons toggles their visibility
        // on every state change; prev, next, shuffle and repeat only need a click listener.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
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

        // The recycler view is used without null checks throughout, so the layout must contain
        // R.id.recycler. Fixed size tells RecyclerView that adapter changes do not alter its own
        // dimensions.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when the track info dialog was showing or being prepared before the restart
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; every key read here must match the key written
        // there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track info lookup was under way, which counts as
            // restoring track info even when the dialog itself was not yet showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title text back into the view, which also stores it in statusText
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Extras are read only on first creation, so a recreated activity does not replay the
        // AutoPlayTrack request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.reloadPending = false;
        // When the manager is idle the playlist is set up here; when it is already loading or
        // expanding, its result arrives later through the PlaylistManagerReceiver registered in
        // onStart.
        if (!Audio39268_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio39268_track_types,
                    R.array.Audio39268_track_files);
            // For an expandable playlist the load is asynchronous, so playlist stays null until
            // PLAYLIST_LOADED or, after PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED arrives.
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Accept a saved playlist up to one day old unless track info is being restored
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A plain playlist is built synchronously from the four resource arrays, with the
                // shuffle and repeat modes saved in preferences, and owned by this class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39268/playlist_341749_214224_39268";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio39268_track_files,
                        R.array.Audio39268_track_titles, R.array.Audio39268_track_descriptions,
                        R.array.Audio39268_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // audioService is still null in a fresh instance, so this call only installs the
                // adapter and restores the saved scroll position; playback decisions wait for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // On a recreated activity the saved expandable and refresh flags are kept; only a
            // first creation recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                this.needsRefresh = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio39268_track_types,
                                R.array.Audio39268_track_files);
            }
            // The menu does not exist yet, so showRefresh only sets progressPending and
            // onCreateOptionsMenu shows the spinner later.
            if (Audio39268_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * An argb of -1 means take the accent from the toolbar theme's primary color; any other value
     * becomes the accent directly. Since -1 is also the int for opaque white (0xFFFFFFFF), that
     * color cannot be passed explicitly. With no toolbar theme attribute (0) the accent keeps its
     * previous value, and the tint equals the accent unless the theme supplies a secondary color.
     */
    private void applyThemeColors(int argb) {
        if (argb == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            accentColor = argb;
        }
        tintColor = accentColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }
        // Each control is optional; a view missing from the layout is skipped, not an error.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged; the argb value is passed on to
     * applyThemeColors with the same -1 rule.
     */
    @Override
    protected final void applyColors(int backgroundColor, int argb) {
        if (backgroundColor != -1) {
            // The color is stored before the view lookup, so it is kept even when the controls
            // view is absent.
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controlsRoot = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsRoot != null) {
                controlsRoot.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(argb);
    }

    /**
     * Returns "audio_event"; the lower-casing is done at run time on the fixed word.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from preferences on every start, though the bind intent below
        // still passes 0 as its PLAYER_TYPE extra.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the result comes back
            // through playerConnection.onServiceConnected.
            Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // One receiver listens for all five service broadcasts; its onReceive tells them apart
            // by action.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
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
            IntentFilter filter;
            filter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            // These actions carry this screen's own prefix, so results for other playlist managers
            // are not delivered here.
            filter = new IntentFilter(
                    "com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService is cleared only in onDestroy, so after a stop and start this call still
        // sees the previously bound service object. On a first start it is null and the controls
        // fall back to the idle state until onServiceConnected calls this again.
        updatePlayerUi();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio39268_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Stores the list scroll position, the playlist's playback state and its current index
        // each time the screen leaves the foreground.
        savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is requested only when the manager is neither saving nor expanding, and only for
        // expandable playlists, which are the ones kept in the playlist file.
        if (playlistExpandable &&
                !Audio39268_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            // cancel(true) lets the background loop stop at its next isCancelled check, and
            // onPostExecute is then skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only a completed bind is undone here; both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Clearing these views makes setTrackTitle and updatePlayerUi look them up again after the
        // next start, and it stops progressRunnable, which quits once seekBar is null.
        this.titleView = null;
        this.seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled and the pending item dropped so no lookup result tries to show a
        // dialog for a destroyed activity; the blink timer is stopped for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingItem = null;
        audioService = null;
        blinkRunnable.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is running, so onCreate can tell a
        // running lookup from a finished one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing; otherwise the last
        // saved value is written again.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState((savedInstanceState));
    }

    /**
     * Publishes an empty playlist with the current modes and owner to the manager, then asks it to
     * expand the resource track lists and save the result to the playlist file. The answer arrives
     * as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING; both collapse the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39268_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The path and the file name must match those used in onCreate, loadPlaylistFile and
        // savePlaylistFile, or the expanded playlist and the loaded one would be treated as
        // different data.
        builder.path = "Audio39268/playlist_341749_214224_39268";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio39268_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio39268_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio39268_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio39268_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio39268_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39268_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * The first call installs a PlaylistAdapter for the row layout; later calls only swap its
     * playlist. The list then scrolls to the row saved by savePlaybackState, or to 0 when none was
     * saved.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio39268));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int mIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(mIndex);
            }
        }
        // Playback decisions need both a playlist and a service; without either, autoPlayTrack and
        // reloadPending stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean matchingPlaylist;
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. For example, with AutoPlayTrack 2 and the service playing a different
            // playlist, nothing starts, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending reload the method returns here and reloadPending is left
                // false.
                if (!reloadPending) {
                    return;
                }
                matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0);
                }
            }
            reloadPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio39268_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39268");
    }

    /**
     * The playlist's current index moves first, then the item is fetched through the adapter; if
     * the adapter or the service is missing, no play request is sent although the index has
     * already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Each explicit play resets the retry count and turns auto-resume off before the play
            // request is started.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", position);
            startService(intent);
            // With titleView null, the next updatePlayerUi replaces the title with the service's
            // now playing text.
            this.titleView = null;
            // When not yet bound, the same play intent is used to bind; the method returns because
            // onServiceConnected will refresh the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out a reference whose get() may return null; the steps below check
            // audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            isProgressLogEnabled();
            // On reconnecting to a paused service that plays this playlist, stopBlinking starts
            // the blink timer so the current time flashes.
            if (audioService != null && isPlaylistActive() && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this playlist, the activity and adapter adopt the
                // service's instance so index and state are shared; a different non-empty playlist
                // is left alone. A service with no playlist is handed the activity's one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        // isAutoPlayEnabled returns false, so auto-resume is switched off here.
                        audioService.setAutoResume(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A pending AutoPlayTrack takes precedence over a pending reload, and both are
                // cleared. For example, with autoPlayTrack 5 the service plays track 5 even if
                // reloadPending is true.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
            // Icons are drawn from the saved modes, which getPlaylistMode and getRepeatMode read
            // from preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at the shared file name audio_cache.dat and passes this
            // screen's own file name to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio39268_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped along with the binding.
            cacheBound = false;
            cacheListener = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * A named preferences file, so any screen opening the same name reads and writes the same
     * shuffle and repeat settings.
     */
    private SharedPreferences preferences() {
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity",
                MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and to the local playlist, redraws the icon, persists the
     * mode's name with a synchronous commit, and shows the toast only for non-empty text; menu
     * choices pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences;
        preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * SHUFFLE reshuffles the local playlist; the service's copy is reshuffled too unless it
     * already has the same order as the local one, or unconditionally when there is no local
     * playlist. SEQUENTIAL only changes the mode fields.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Reshuffle the service's copy unless it already holds the same tracks as ours
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences;
        preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * The stored name wins; the playlist, the service and OFF are consulted only when
     * preferences() returns null. valueOf throws IllegalArgumentException if the stored text names
     * no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences;
        Playlist.RepeatMode mode = null;
        preferences = preferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default and last fallback; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences;
        Playlist.ShuffleMode mode = null;
        preferences = preferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, so refreshList can scroll back to it. NO_POSITION (-1),
     * for example an empty list, is stored as 0. Nothing is written when layoutManager is null.
     */
    private void savePlaybackState() {
        int mIndex = 0;
        if (layoutManager != null) {
            mIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mIndex == RecyclerView.NO_POSITION) {
                mIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", mIndex);
                    if (playlist != null) {
                        // The playback state name and current index are saved only when a playlist
                        // exists; the scroll index is always written.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is pinned to the toolbar with its icon; otherwise the entry is
        // removed from the inflated menu.
        if(shareActionVisible) {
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

        boolean refreshVisible;
        refreshVisible = this.needsRefresh;
        // The refresh entry survives only for expandable playlists. Its reference is kept for
        // showRefresh, and a spinner requested earlier through progressPending is shown now.
        if (refreshVisible) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu creation finishes in the superclass's createOptionsMenu, whose result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                boolean isSequential;
                // Exactly one radio item is checked in each submenu: shuffle off for SEQUENTIAL,
                // otherwise on.
                isSequential = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = subMenu.findItem(isSequential ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode map to the off item; ONE_TRACK and ALL_TRACKS map to
                // single and all.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; otherwise the item
                // falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items
            // after the mode is changed.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The message comes from the service first: its now playing text (unless it is the
            // no_track text) followed by the remote item's uri after a space. Without a service
            // track it is built from the playlist's current item; only an empty message falls back
            // to the ListNames name for currentPosition.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String content = audioService.getNowPlayingText();
                    if (content != null && content.length() > 0 && !content.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, content);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String trackTitle = ListNames.getName(Audio39268.this, currentPosition);
                    message = getString(R.string.listening_to, trackTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The stop request goes through the service's own stop action, and the item counts as
            // handled even when no service is bound.
            case R.id.stop:
                if(audioService != null) {
                    Intent stopService = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopService);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the expansion replaces the
                // playlist, so refreshList can restore the position afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio39268_activity_title);
                Analytics.trackEvent("Audio",
                        "Refresh", "Audio39268");
                Analytics.trackEvent("Audio", "Refresh",
                        null);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as the local
     * one; many controls act on the service only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row position and the group id the action;
        // onContextItemSelected decodes both. An invalid position yields an empty menu, and a null
        // item gets the generic title and no track info entry.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Group ids are matched in onContextItemSelected
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; NO_POSITION goes straight
        // to the superclass.
        int position = item.getItemId();
        if(position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog for
                        // DIALOG_PROGRESS reads pendingItem to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs both permissions: write-settings is asked for first
                    // through the system screen, and onActivityResult then continues with the
                    // storage check; if settings are already writable the storage check runs at
                    // once.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        handleSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        handleSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        handleSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if(shareEnabled) {
                    // The intent stays null when the playlist or item is missing, so a toast is
                    // shown instead of starting a share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                String trackTitle = ListNames.getName(Audio39268.this, currentPosition);
                                message = getString(R.string.listening_to, trackTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio39268.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio39268.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a downloadable, non-live track and plays it when the download finishes,
            // through a PendingIntent that targets AudioService with the track index, playlist id,
            // manager prefix, title and a load intent for the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(position);
                    if (selection != null && selection.isDownloadable() &&
                            !selection.type.isLiveStream()) {
                        // PendingIntents are matched by request code and intent filter, not
                        // extras, so fresh ids from IdGenerator keep one track's extras from
                        // replacing another's.
                        int notificationId = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = selection.title;

                        Intent playIntent = new Intent(
                                "com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE",
                                0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio39268_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio39268_PlaylistManager.createLoadIntent(
                                Audio39268.this, "Audio39268_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio39268.this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                Audio39268.this, notificationId,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Download the file and start playing it once it is cached
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent carrying the uri, the
                                // autoplay flag and the autoplay PendingIntent.
                                audioCacheService.startDownload(selection.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                        selection.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio39268_activity_title);
                            Analytics.trackEvent("Audio","Play", "Audio39268");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Plain download without autoplay, again only for downloadable items that are
                    // not live streams.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only through a bound cache service; without one nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row and record the same play event.
            case 14:
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio39268_activity_title);
                Analytics.trackEvent("Audio","Play", "Audio39268");
                break;
            case 15:
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio39268_activity_title);
                Analytics.trackEvent("Audio","Play", "Audio39268");
                break;
            case 16:
                // Pause acts only when the row is the current track of the playlist the service is
                // playing; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseService = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseService);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the current track, playback seeks to 0 and the stored progress is reset;
                    // for any other row only the stored progress is reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter;
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service when there is one, otherwise a
                        // DELETE intent with the uri starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every known group returns true even when
                // its checks let nothing happen.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request first, because the dialog and permission callbacks complete it later.
     * When storage is granted, the sound is set at once and the stored request cleared. Otherwise
     * the permission is requested with the type as request code, after a rationale dialog when the
     * system asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void handleStoragePermission(int type, int track) {
        permissionType = type;
        permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String saveMessage = getString(
                        R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission, using the stored
                        // permissionType as request code; negative and any other button clear the
                        // stored request.
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39268.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                return;
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                };
                showAlert(saveMessage, listener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Maps request type 1, 2 and 3 to ringtone, notification and alarm; any other type sets
        // nothing but still clears the stored request.
        switch (type) {
            case 1:
                setSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    private void showAlert(String alertMessage,
                           DialogInterface.OnClickListener okListener,
                           DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type stored by handleStoragePermission. A grant sets that
        // sound for the stored track; a denial or an empty result array, which an interrupted
        // request produces, sets nothing. The stored request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * Explains why write-settings access is needed; the positive button opens the system screen
     * for this package, and onActivityResult checks the outcome with request code
     * REQUEST_CODE_SETTINGS_PERMISSION.
     */
    private void handleSettingsPermission(int type, int track) {
        permissionType = type;
        permissionTrack = track;
        String settingsMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionType = -1;
                        permissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings screen for this one
                        // application instead of the full list.
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                        return;
                    default:
                        permissionType = -1;
                        permissionTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrack = -1;
            }
        };
        showAlert(settingsMessage, permissionListener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * The item whose info is being fetched: set from the context menu, kept while the lookup runs,
     * and cleared by showTrackInfo, by cancelling the progress dialog, by a failed asset open and
     * in onDestroy.
     */
    AudioItem pendingItem;
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo, shown by onPrepareDialog and saved in instance state so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Uri of the last stream whose lookup reported an error; volatile so a write made on one
     * thread is seen by reads on others.
     */
    volatile String lastInvalidPage;
    TrackInfoTask trackInfoTask;

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // The task and pending item are cleared at once, while the dialog work is posted to the
        // handler so it runs on the main thread.
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio39268.this.showDialog(DIALOG_TRACK_INFO);
                    // hasNewTrackInfo is false when the uri failed last time or is null, which
                    // only changes the analytics label; the dialog shows in both cases.
                    if (hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio",
                                "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio",
                            "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }
    /**
     * For example, with lastInvalidPage "a", uri "a" gives false and "b" gives true; a null uri
     * always gives false.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastInvalidPage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused, while onPrepareDialog runs before
        // each show; trackInfoView is kept so onSaveInstanceState can read its scroll position.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        Audio39268.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and clears its state
                        // only when a task is running; otherwise the dialog just closes.
                        if (Audio39268.this.trackInfoTask != null) {
                            Audio39268.this.trackInfoTask.cancel(true);
                            Audio39268.this.trackInfoTask = null;
                            Audio39268.this.pendingItem = null;
                            Audio39268.this.removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View heading;
        View line;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Content is filled only while showingTrackInfo is set. Each section with an empty
                // or null value hides its heading, divider and text, so, for example, a track with
                // only a description shows the title and description sections.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoArtist);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoAlbum);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoYear);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoShoutcast);
                            textInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textInfo != null) {
                            textInfo.setText(trackInfoDescription);
                            textInfo.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved value after
                            // recreation, and it is only restored when a description is visible.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (textInfo != null) {
                            textInfo.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Streams are fetched with `StreamInfoTask` unless this uri failed last time, in which
                // case an empty result is shown straight away. Assets are read through an asset
                // file descriptor, and other local items use `FileInfoTask`.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A stream whose uri failed before gets an empty result straight away. On a
                    // new stream an error only records the uri in lastInvalidPage, so the next
                    // request for it goes down the immediate empty path.
                    if (item.type.isLiveStream()) {
                        if (hasNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener;
                            listener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(String message, int code) {
                                    lastInvalidPage = item.uri;
                                }
                            };
                            StreamInfoTask downloader = new StreamInfoTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        final TrackInfoTask.Listener listener;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String message, int code) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // Asset items are read through an AssetFileDescriptor opened from the
                        // asset manager; openFd throws an IOException when the path cannot be
                        // opened as a descriptor.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask;
                            assetTask = new AssetInfoTask(new Audio39268$17(this, item));
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // A non-empty folder is prefixed, so folder "audio" with uri
                                // "a.mp3" opens "audio/a.mp3". A null or empty folder opens the
                                // uri as is, and so does a playlist that is not loaded yet.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the dialog shows the item's title and description only.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio39268$18(this, item));
                                }
                            }
                        } else {
                            // Any other local item has its uri handed to a FileInfoTask, whose
                            // result reaches showTrackInfo.
                            FileInfoTask streamTask = new FileInfoTask(new Audio39268$17(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation with no saved lookup, an
                    // Audio39268$19 runnable is posted and an analytics error event is recorded.
                    if (handler != null) {
                        handler.post(new Audio39268$19(this));
                    }
                    Analytics.trackEvent("Audio","Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored because canWriteSettings is checked again; a grant continues
        // with the storage check for the stored request, and a refusal clears it.
        if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrack != -1) {
                    handleStoragePermission(permissionType, permissionTrack);
                }
            } else {
                permissionType = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // A phone type of PHONE_TYPE_NONE, as on devices without telephony, reports no phone
            // service.
            int type = tm.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        } else {
            // Without a telephony manager, assume phone service is available
            hasPhone = true;
        }
        return hasPhone;
    }
    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live item, and a
     * ringtone also requires telephony; each failed check shows its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * back by local broadcast.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String errorMessage;
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type is refused there.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessage = getString(
                                R.string.unable_to_set_live_stream, getSoundName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and setSound only passes those three.
     */
    private String getSoundName(int type) {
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

    // Builds "title (artist, album, year)" plus the URI for streams
    private String buildNowPlayingText(AudioItem item) {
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
                // Details are joined with commas inside parentheses. For example, title "T" with
                // artist "A" and year "Y" becomes "T (A, Y)", and title "T" with only album "B"
                // becomes "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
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
                // Remote items get their uri after a space, giving "T (A, Y) u" for uri "u". A
                // missing title falls back to the bare uri, or to empty text when there is no uri;
                // either way the result is wrapped in the listening_to string.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts its current index, or index
            // 0 when there is no playlist; with no service nothing is sent and no bind is
            // attempted.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio39268_activity_title);
                    Analytics.trackEvent("Audio","Play", "Audio39268");
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pause);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
            } else if(id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local playlist's index moves and the list is redrawn, with no
                // playback started.
                if(isPlaylistActive()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prev);
                } else  if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlaylistActive()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(next);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * in progressPending. For example, a call from onCreate sets the flag, and onCreateOptionsMenu
     * later calls this again to show the spinner.
     */
    private void showRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }
    /**
     * Collapses the action view if present and always drops any pending spinner request.
     */
    private void hideRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }
    /**
     * The seek bar is looked up again on every call. While the service plays this playlist, the
     * bar is enabled and set from the service's duration and position, and a new seek listener is
     * installed each time. Otherwise the controls show the idle state: disabled bar, 0:00 times,
     * the no_track title and the list redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the current
                    // status is null or the no_track text, so an error message or blanked title
                    // set by the receiver survives a refresh.
                    if(titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0 and 0:00; a duration of -1 is shown as 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Starts the one-second refresh loop carried on by progressRunnable.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only drags by the user seek, and only while this playlist is the
                                // service's; the time label follows the drag in any case.
                                if(fromUser && audioService != null) {
                                    if(isPlaylistActive()) {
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
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it may accept (0
     * from onCreate while restoring track info, one day elsewhere). The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.action.LOAD", null,
                this,
                Audio39268_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39268_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.action.SAVE",
                null, this, Audio39268_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME",
                "Audio39268_playlist.json");
        // The playlist must be published to the manager before the save intent is started, because
        // the manager's save works on its current playlist.
        Audio39268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing and this playlist is the service's; in every
        // other case play shows instead, so exactly one of the two is visible when both exist.
        boolean isPlaying = playing && isPlaylistActive();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and switches to the accent; every other mode
            // resets the plain shuffle drawable with the idle tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain drawable,
            // and its second SRC_IN call with the accent replaces the theme color filter set just
            // before.
            switch (repeat) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Null or empty text shows nothing; the toast is created once and reused.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    private void setTotalTimeText(String text) {
        // The view is looked up lazily and cached; if the layout lacks it, the text is dropped.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the saved state and the
        // no_track comparisons still see the latest text.
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }


    /**
     * Blinking stops only once the current-time view has been looked up, and the view is made
     * visible.
     */
    private void startBlinking() {
        if(blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer, whose runnable toggles the current time view on each run; it is used
     * when playback is paused.
     */
    private void stopBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only for a non-empty name whose path from the cache service exists on disk; with no
        // bound cache service it is always false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        // Only a non-null result other than the ShoutcastInfo.empty() instance counts as stream
        // data. For example, title "T" with song "S" becomes T, two line separators, then S, and
        // the stream section gets status, listener, peak, maximum and bitrate lines. Artist, album
        // and year are always cleared, so those sections stay hidden.
        if(result != null && result != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if(result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString(result.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSep;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners)) + lineSep;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners)) + lineSep;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // The seek bar may have been cleared by onStop, so it is looked up again before resetting.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist does not match the local one, it must at least be
                // the same playlist as the new one, or the method returns without handing anything
                // over. The service's current index is then carried into the new playlist.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at the item it is playing,
                    // the playing item is searched in the new playlist, first as an item and then
                    // by uri. For example, a service playing uri u at old index 4 leaves the new
                    // playlist on index 6 when u sits there; -1 leaves the index unchanged.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state before being handed over,
                // and the retry count is reset.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both icons are drawn from the modes stored in preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Constant flags; their results are mostly ignored by callers
    private static boolean isPlaybackLogEnabled() {
        return true;
    }

    private static boolean isProgressLogEnabled() {
        return false;
    }

    private static boolean isNowPlayingLogEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggles only once the current time view has been looked up; until then each run
            // changes nothing, not even blinkOn.
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms while the service is playing. The loop ends when
            // playback stops or when onStop clears seekBar. A position of -1 is passed to the bar
            // unchanged while the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio39268.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isProgressLogEnabled();
            }
        }
    };



    @Override
    protected void onUserLeaveHint() {
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another playlist's playback never changes these controls.
            if(!isPlaylistActive()) {
                return;
            }
            if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        value);
                switch(state) {
                    // Preparing shows the pause button and a zeroed position before playback
                    // starts, so the controls react before the first Playing broadcast.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlinking();
                        // On stop, a real track title is blanked, while the no_track text is left
                        // in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackLogEnabled();
                        updatePlayerUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink timer through
                        // stopBlinking.
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position extra defaults to 0; nothing happens when the seek bar has been
                    // cleared by onStop.
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isProgressLogEnabled();
            } else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLogEnabled();
                String value = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; new text is blanked instead when the
                // service is stopped and a real title is showing, matching the Stopped case above.
                if(value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }
                setTrackTitle(value);
            } else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                // Error messages replace the title text; a broadcast without a message changes
                // nothing.
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Only hand the new playlist to the service if it is not playing another playlist
                boolean updateNeeded = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the playlist is replaced, so the user's saved modes
                // override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The freshly loaded playlist, now carrying the saved modes, is written back
                    // to the playlist file.
                    savePlaylistFile();
                    // updateNeeded is only true when a service exists and either has no playlist
                    // or was already on this playlist, so another playlist's playback is never
                    // replaced.
                    if (updateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isPlaybackLogEnabled();
                    updatePlayerUi();
                    isProgressLogEnabled();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                            action)) {
                // A missing or too old file triggers a fresh expansion, which also saves its
                // result.
                expandPlaylist();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                            action)) {
                // Same handling as a load, except no save is requested here because the expansion
                // intent already asked for one; the spinner is collapsed whether or not a playlist
                // arrived.
                boolean needsUpdate;
                needsUpdate = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio39268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefresh();
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                            action)) {
            } else if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39268.PlaylistManager.broadcast.ERROR".equals(
                            action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws if it does
                // not. Saving and loading errors return without visible change; an expansion error
                // collapses the spinner.
                status = intent.getStringExtra(
                        "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist and the playback state in the
     * background, then redraws the list on the main thread if anything changed. The activity field
     * must be set before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio39268 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean booleanResult = (Boolean) result;
            // A cancelled task or a false result leaves the list untouched; the Boolean result
            // from doInBackground is unboxed here.
            if (!isCancelled() && booleanResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist localPlaylist = activity.playlist;
            boolean updated = false;
            // Without a playlist or a bound cache service, nothing is changed and the result is
            // false.
            if (localPlaylist != null && activity.audioCacheService != null) {
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, playingItem is AudioItem.empty(), so
                    // currentItem is true only for rows isSameAs that value.
                    boolean playlistPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked before each row, so cancel(true) in onStop ends the
                    // loop between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when offline keeping is off or the
                                    // file no longer exists; a DOWNLOADED entry without the flag
                                    // gets it when the file exists and keeping is on, and
                                    // otherwise goes back to NONE.
                                    if (!(keepOffline && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started; a PLAYING or STREAMING status left on a row that is not
                                // the one now playing is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying || !currentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The playing row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // skipped without counting as a change.
                            if (playlistPlaying && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags and DOWNLOADED entries are
                    // reconciled, using the same rules as above.
                    int size = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Keys inside the named preferences() file for the persisted shuffle and repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Used with startActivityForResult for the write-settings screen; it differs from the request
     * codes 1 to 3 used for the storage permission, so onActivityResult cannot mix them up.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
}
