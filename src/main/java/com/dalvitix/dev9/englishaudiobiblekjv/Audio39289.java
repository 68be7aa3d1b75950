/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService,
 * keeping the list, seek bar, title and play/pause buttons in step with the service. The playlist
 * is either built at once from string-array resources or, when those resources are expandable,
 * loaded and expanded by the Audio39289_PlaylistManager service, whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. Playback commands go to the service as
 * startService intents, while the bound reference is used to read position, duration and state;
 * AudioServiceReceiver turns the service's broadcasts into UI updates. Binding and receiver
 * registration happen in onStart and are undone in onStop, so anything that needs the service must
 * allow for a null or stale reference. Setting a track as ringtone, notification or alarm sound
 * runs through a write-settings check and then a storage permission check, with the pending
 * request carried in pendingPermissionType and pendingPermissionItem.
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

public class Audio39289 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Used as the builder path both for the playlist built in onCreate and for the empty playlist
     * handed to the manager in expandPlaylist, so both describe the same playlist.
     */
    private static final String PLAYLIST_KEY = "Audio39289/playlist_341749_214224_39289";
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a reconciliation pass does not outlive
     * the visible screen.
     */
    private Audio39289.PlaylistCacheSyncTask readingsSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved only while that dialog is showing and replayed
     * by a posted scrollTo in onPrepareDialog once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, rendered by onPrepareDialog for dialog 2
     * and saved in the instance bundle, so the dialog can be rebuilt after recreation without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching; saved under "GettingTrackInfo", and when it
     * comes back on recreation onCreate treats track info as pending and loads the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri by hasNewTrackHtml: a live stream whose uri equals this value
     * gets empty stream info instead of a StreamInfoTask; kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources are expandable; then the playlist comes from the manager
     * service, which onCreate and onRestart ask to load and onStop asks to save.
     */
    private boolean autoLoadPlaylist;
    /**
     * When true, the next service connection or adapter refresh starts track 0 unless
     * autoPlayTrack names a track; each of those paths resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item; kept only when needRefreshAction is true, otherwise removed from the
     * menu and left null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh action made before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ListNames.getName to build the fallback share text when no track text is
     * available.
     */
    int activityIndex = -1;
    /**
     * Kind of sound (1 ringtone, 2 notification, 3 alarm) and playlist position awaiting a
     * permission step; -1 in both means nothing is pending, and every dialog path that ends the
     * flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours kept only when the toolbar theme attribute resolves to no resource;
     * applyThemeColors overwrites them otherwise.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from issuing a
     * second bindService while a bind is still in flight, and onStop clears both after unbinding
     * so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds; with the values here only the
     * share entry and track info appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on that thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to start once both playlist and service are available, read from the launch intent;
     * consumed by onServiceConnected or refreshPlaylistAdapter and then reset to -1 so it plays at
     * most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService through its binder and reconciles the service's playlist with this
     * screen's one before honouring any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The later null checks on audioService allow for serviceRef.get() giving back no
            // service.
            Audio39289.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio39289.this.serviceBound = true;
            // The UI is refreshed first so the seek bar and title reflect whatever the service is
            // already doing; the paused case then starts the blinking time display.
            Audio39289.this.updateNowPlayingUi();
            if (Audio39289.this.audioService != null && Audio39289.this.isPlaylistPlaying()
                    && Audio39289.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio39289.this.startBlinking();
            }
            // Three outcomes: the service plays the same playlist, so its instance is adopted and
            // both sides share one object; the service has no or an empty playlist, so it receives
            // ours; the service plays a different playlist, which is left alone.
            if (Audio39289.this.playlist != null && Audio39289.this.audioService != null) {
                final Playlist servicePlaylist = Audio39289.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio39289.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio39289.this.playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class resets
                        // retryCount and switches auto-resume off in the same way.
                        Audio39289.this.audioService.retryCount = 0;
                        Audio39289.this.audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio39289.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio39289.this.audioService.setPlaylist(Audio39289.this.playlist);
                    Audio39289.this.audioService.retryCount = 0;
                    Audio39289.this.audioService.setAutoResume(false);
                }
                // autoPlayTrack wins over pendingPlaylistRefresh: a launch with AutoPlayTrack 3
                // plays track 3 and clears both, while a pending refresh alone plays track 0.
                if (Audio39289.this.autoPlayTrack >= 0) {
                    Audio39289.this.playTrack(Audio39289.this.autoPlayTrack);
                    Audio39289.this.autoPlayTrack = -1;
                    Audio39289.this.pendingPlaylistRefresh = false;
                } else if (Audio39289.this.pendingPlaylistRefresh) {
                    Audio39289.this.playTrack(0);
                    Audio39289.this.pendingPlaylistRefresh = false;
                }
            }
            // Runs after any playlist adoption so the shuffle and repeat indicators match the
            // stored preferences.
            Audio39289.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            Audio39289.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is switched to "audio_cache.dat" before the
            // per-screen file "Audio39289_cache.dat" is passed to mergeAndDelete.
            Audio39289.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio39289.this.cacheServiceBound = true;
            Audio39289.this.audioCacheService.changeFile("audio_cache.dat");
            Audio39289.this.audioCacheService.mergeAndDelete("Audio39289_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio39289.this.cacheServiceBound = false;
            // The metadata loader is dropped together with the connection.
            Audio39289.this.cacheObserver = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio39289.this.currentTimeView != null) {
                // Each tick flips titleBlinkOn, so the current time alternates between visible and
                // invisible; nothing happens before the time view has been looked up.
                if (Audio39289.this.titleBlinkOn) {
                    Audio39289.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio39289.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio39289.this.titleBlinkOn = !Audio39289.this.titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and reschedules itself only while isPlaying
     * is true, so pausing or stopping ends the loop; updateNowPlayingUi and the Playing broadcast
     * start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio39289.this.audioService != null) {
                // onStop sets seekBar to null, which makes an already posted run stop here instead
                // of rescheduling.
                if (Audio39289.this.seekBar != null) {
                    final int position = Audio39289.this.audioService.getPosition();
                    // A position of -1 means none is known; the seek bar is still given -1, which
                    // SeekBar clamps to its minimum, and the time reads "0:00".
                    if (position != -1) {
                        Audio39289.this.seekBar.setProgress(position);
                        Audio39289.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio39289.this.seekBar.setProgress(position);
                        Audio39289.this.setCurrentTimeText("0:00");
                    }
                    if (Audio39289.this.audioService.isPlaying()) {
                        Audio39289.this.seekBar.postDelayed(Audio39289.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio39289_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Called by the base class to set the layout that onCreate then searches for controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The order matters: the base class sets the layout, the player controls stub is inflated,
        // buttons get this activity as listener, saved state is restored, and only then is the
        // playlist source chosen.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio39289_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout, whose views supply the play,
            // pause, prev, next, shuffle and repeat ids looked up below.
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout file instead of
            // being given a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already cached and given a listener only when
        // found, so layouts without a given control still work.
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
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The recycler view is required; the calls below assume the layout contains it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // True when the info dialog was open or an info fetch was running before recreation; it
        // selects a maximum playlist age of 0 below.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status message is pushed to the title view at once, which also records it
            // again in statusText.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            // The bundle keys differ from the field names: "StartProgressWhenActionReady" holds
            // refreshPending and "PlaylistIsExpandable" holds autoLoadPlaylist.
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.autoLoadPlaylist = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        // The launch intent is read only on a fresh start, so rotation or recreation does not
        // replay the auto-play request.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistRefresh = false;
        // When the manager is idle this screen chooses the source itself; when it is already
        // loading or expanding no new request is sent and the screen waits for the broadcast.
        if (!Audio39289_PlaylistManager.isLoadingOrExpanding(this)) {
            this.autoLoadPlaylist = Playlist.isExpandable(this, R.array.Audio39289_track_types, R.array.Audio39289_track_files);
            if (this.autoLoadPlaylist) {
                this.needRefreshAction = true;
                // maxAgeMillis of 86400000, one day in milliseconds, accepts a stored playlist up
                // to that age; 0 is used while track info is showing or pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable resources build the whole playlist here from the four string
                // arrays, with shuffle and repeat taken from the stored preferences.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = Audio39289.PLAYLIST_KEY;
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39289_track_files, R.array.Audio39289_track_titles, R.array.Audio39289_track_descriptions, R.array.Audio39289_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start both flags are recomputed from the resources; after recreation
                // the restored values are kept.
                this.needRefreshAction = (this.autoLoadPlaylist = Playlist.isExpandable(this, R.array.Audio39289_track_types, R.array.Audio39289_track_files));
            }
            if (Audio39289_PlaylistManager.isExpanding(this)) {
                // Only an expansion in progress shows the refresh action; a plain load does not.
                this.showRefreshAction();
            }
        }
        // The hardware volume keys then adjust media volume while
        // this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation time is stored in lastRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * -1 means read the primary colour from the toolbar theme; any other value is used as given.
     * The secondary colour starts equal to the primary and is replaced by the theme's secondary
     * when a theme resource exists. Play, pause, prev, next, title and both time labels get the
     * primary colour; the shuffle and repeat indicators get the secondary one until
     * updateShuffleIcon and updateRepeatIcon recolour them by mode.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        // A background of -1 leaves the controls bar as it is; the foreground is always forwarded,
        // so -1 there again means take the theme colour.
        if (backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered through LocalBroadcastManager, so only broadcasts sent
        // inside this process reach it, and a receiver left from an earlier start is not
        // registered twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
        // Runs before the binding has connected, so it works with whatever audioService currently
        // holds.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.autoLoadPlaylist) {
            AdManager.refresh();
            final PlaylistStatus status = Audio39289_PlaylistManager.getStatus(this);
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
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.autoLoadPlaylist && !Audio39289_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.readingsSyncTask != null) {
            this.readingsSyncTask.cancel(true);
            this.readingsSyncTask = null;
        }
        // Unbinding also clears bindRequested so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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
        // Dropping the cached views makes updateNowPlayingUi look them up again and rewrite the
        // title, and stops a posted progressUpdater at its null check.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.autoLoadPlaylist);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Sends the manager an EXPAND request for this screen's resource arrays; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39289_PlaylistManager.class);
        // No tracks are added to this playlist; it carries only path, modes and owner, while the
        // track resource ids travel in the intent.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = Audio39289.PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The playlist is handed over through a static setter before the service is started, so it
        // is already in place when the request runs.
        Audio39289_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39289_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39289_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39289_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39289_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39289_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as context, click and context-menu listener,
     * and later only swaps its playlist; it then restores the saved scroll position and may start
     * auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39289));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaylistState; with no saved value the list scrolls to
            // the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; if the service is paused on this same playlist with autoPlayTrack 2,
            // nothing plays, yet autoPlayTrack is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and pendingPlaylistRefresh
                // is already false.
                if (!this.pendingPlaylistRefresh) {
                    return;
                }
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        // The same analytics event is sent after every play request from the list, context menu or
        // play button.
        getEventName();
        this.getString(R.string.Audio39289_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39289");
    }

    /**
     * The index is set on the local playlist first, so the list reflects the selection even when
     * nothing can be played yet.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service reference
        // exists; the play intent carries the index as TRACK_INDEX.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // When not bound the same play intent is used to bind, and onServiceConnected
            // refreshes the UI once the connection is made.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file that holds the shuffle and repeat choices, unlike the
        // per-activity getPreferences file used for the list position.
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and stores
     * the mode name; a null or empty message shows no toast, which is how the menu entries call
     * it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already reads the new
                // value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shuffling the local playlist happens first; a service playlist is shuffled as well only when
     * there is no local playlist or its order differs from the local one, so playlists already in
     * the same order are not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name wins, defaulting to OFF when nothing is stored. Enum.valueOf never returns
     * null, so the fallbacks to the playlist or service run only when no preferences object is
     * returned, and a stored name that is no longer a constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, for example on an empty list, and is stored
            // as position 0.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionAllowed) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps Share as a toolbar icon rather
                // than in the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat OFF, and any unexpected value, maps to the "off" shuffleItem.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(id);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so the
                // list can scroll back afterwards.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio39289_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39289");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries need a playlist; without one they are reported unhandled.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // While the service holds a track, the text is the listening_to string with the
                // now-playing text, followed by a space and the uri for a remote item; for text T
                // and a remote uri U this gives the formatted T, a space, then U. Otherwise the
                // local current item is described by buildShareText.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to string with this list's name.
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ListNames.getName(this, this.activityIndex)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle entries are reported unhandled, so the base class also receives them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop is sent only when a service reference exists, but the entry always counts
                // as handled.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Tells whether the service holds this screen's playlist, not whether audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Group ids name the action and the item id carries the list position;
        // onContextItemSelected decodes both.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry (group 6) appears only when the item exists.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device that can ring.
            if (this.ringtoneAllowed && this.canPhoneRing()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no position and goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
        // info fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need permission to write system settings and then storage
            // permission; the same chain serves each kind of sound.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureWriteStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureWriteStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureWriteStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            // Group 4 shares one track's description; missing playlist or item shows an error
            // toast instead.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String shareText = this.buildShareText(item);
                            final String text = shareText.length() == 0
                                    ? this.getString(R.string.listening_to, ListNames.getName(this, this.activityIndex)) : shareText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
            }
            // Group 11 downloads a downloadable non-live track and plays it when done, through a
            // PendingIntent that holds the play intent and a second PendingIntent for reloading
            // this playlist.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps these PendingIntents apart, since
                        // PendingIntents with the same request code and an equal intent are
                        // treated as one and their extras are not compared.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39289_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio39289_PlaylistManager.createLoadIntent(this, "Audio39289_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // autoplay set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getString(R.string.Audio39289_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39289");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without playing.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download and needs the bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen position.
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getString(R.string.Audio39289_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39289");
                break;
            }
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getString(R.string.Audio39289_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39289");
                break;
            }
            // Pause and stop (groups 16 and 17) apply only when this item is the current one in
            // the service's playlist.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Group 18 rewinds the current item to 0 through the service, or for any other item
            // only resets its stored progress; the list is refreshed only when something changed.
            case 18: {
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
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private void ensureWriteStoragePermission(final int type, final int itemIndex) {
        // The pending values are stored first so the dialog callbacks and
        // onRequestPermissionsResult can finish the request.
        this.pendingPermissionType = type;
        this.pendingPermissionItem = itemIndex;
        // Any other result than PERMISSION_GRANTED needs a request first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first;
            // OK requests the permission with pendingPermissionType as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Declining or dismissing drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio39289.this.pendingPermissionType = -1;
                                Audio39289.this.pendingPermissionItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39289.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39289.this.pendingPermissionType);
                                return;
                            default: {
                                Audio39289.this.pendingPermissionType = -1;
                                Audio39289.this.pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio39289.this.pendingPermissionType = -1;
                        Audio39289.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // The type itself is the request code, so onRequestPermissionsResult knows which kind
            // of sound was asked for.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With permission granted the sound is set at once; type 3 maps to sound type 4, as
        // getSoundTypeName expects for the alarm sound.
        switch (type) {
            case 1:
                this.setAsSound(itemIndex, 1);
                break;
            case 2:
                this.setAsSound(itemIndex, 2);
                break;
            case 3:
                this.setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; a back
        // press reaches the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        // The pending values survive the trip to the system settings screen, where
        // onActivityResult picks them up again.
        this.pendingPermissionType = type;
        this.pendingPermissionItem = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio39289.this.pendingPermissionType = -1;
                        Audio39289.this.pendingPermissionItem = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        // The result comes back in onActivityResult with request code 50
                        Audio39289.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio39289.this.pendingPermissionType = -1;
                        Audio39289.this.pendingPermissionItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio39289.this.pendingPermissionType = -1;
                Audio39289.this.pendingPermissionItem = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings is not a runtime permission, so it is taken as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives the result of an info task; the task and pending item are cleared at once, and the
     * dialog switch is posted to the handler so it runs on the thread that owns the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before the info dialog 2 opens with a fresh
                    // scroll offset of 0.
                    Audio39289.this.removeDialog(3);
                    Audio39289.this.setTrackInfo(item, shoutcastInfo);
                    Audio39289.this.trackInfoScrollY = 0;
                    Audio39289.this.showingTrackInfo = true;
                    Audio39289.this.showDialog(2);
                    // The analytics label depends only on whether the item's uri differs from
                    // lastBadHtml.
                    if (Audio39289.this.hasNewTrackHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean hasNewTrackHtml(final String url) {
        // A null uri counts as not new.
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both closing paths clear showingTrackInfo so the dialog is not reopened
                        // after recreation.
                        Audio39289.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio39289.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog;
                // with no task running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio39289.this.infoTask != null) {
                            Audio39289.this.infoTask.cancel(true);
                            Audio39289.this.infoTask = null;
                            Audio39289.this.pendingInfoItem = null;
                            Audio39289.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream data, description) is shown
                // with heading and divider only when its text is non-empty, and hidden with GONE
                // otherwise so it takes no space.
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description has been laid out and the scroll view can scroll that far.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio39289.this.trackInfoScrollY);
                                }
                            });
                        }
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
            final AudioItem pendingItem = this.pendingInfoItem;
            if (pendingItem != null) {
                // Live streams whose uri differs from lastBadHtml are queried with a
                // StreamInfoTask; a uri equal to lastBadHtml gets empty stream info without any
                // query.
                if (pendingItem.type.isLiveStream()) {
                    if (this.hasNewTrackHtml(pendingItem.uri)) {
                        this.pendingInfoItem = pendingItem;
                        final Audio39289$16 streamInfoListener = new Audio39289$16(this, pendingItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingInfoItem = pendingItem;
                final Audio39289$17 fileInfoListener = new Audio39289$17(this, pendingItem);
                // Asset items open a file descriptor from the app's assets; every other item is
                // read by a FileInfoTask from its uri.
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    this.infoTask = assetInfoTask;
                    try {
                        final String fileName = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // For folder "audio" and uri "a.mp3" the path is "audio/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio39289$18(this, pendingItem));
                        }
                        return;
                    }
                }
                final FileInfoTask remoteInfoTask = new FileInfoTask(fileInfoListener);
                this.infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Without a pending item a runnable built with this activity is posted and an error
            // event is logged.
            if (this.handler != null) {
                this.handler.post(new Audio39289$19(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.ensureWriteStoragePermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * When no TelephonyManager is returned, the device is assumed able to
     * ring.
     */
    private boolean canPhoneRing() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int index, final int soundType) {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and for ringtones a device that can ring; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.canPhoneRing() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type, and reports back through the broadcasts SetRingtoneReceiver listens
                    // for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(final int soundType) {
        // Only 1, 2 and 4 are valid; any other type throws, so callers must map alarm type 3 to 4
        // first.
        switch (soundType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Describes one item for sharing. With a title, any non-empty artist, album and year are added
     * in brackets separated by commas: title T, artist A and year Y give "T (A, Y)", album B alone
     * gives "T (B)". A remote item gets a space and its uri appended; without a title only the uri
     * is used.
     */
    private String buildShareText(final AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    title = withDetails + ")";
                }
                shareText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // The result is always passed through listening_to, even when shareText is empty.
        return this.getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local playlist to the service and asks it to play the current
                    // index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getString(R.string.Audio39289_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio39289");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local index moves and the list is redrawn, with nothing
                // played.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast each step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // The refresh item's action view is expanded when the menu exists; otherwise
        // refreshPending remembers the request for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    private void hideRefreshAction() {
        // Collapsing also clears any request that was still waiting for the menu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    private void updateNowPlayingUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Only when the service holds this playlist does the bar show the service's track; in
            // every other case the controls are reset to the no-track state.
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, or it shows
                    // nothing or no_track, so a status such as an error message is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // -1 from position or duration shows "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // The once-a-second progress loop starts only while the service is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && Audio39289.this.audioService != null) {
                            if (Audio39289.this.isPlaylistPlaying()) {
                                Audio39289.this.audioService.seekTo(progress);
                            }
                            Audio39289.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.setPlayPauseVisible(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager is asked to load the stored playlist file if it is no older than maxAgeMillis;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.action.LOAD", null, this, Audio39289_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39289_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.action.SAVE", null, this, Audio39289_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39289_playlist.json");
        // The playlist is handed over before the service is started, so the SAVE request finds it.
        Audio39289_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setPlayPauseVisible(final boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; in each
        // case just one of play and pause is visible.
        final boolean showPause = playing && this.isPlaylistPlaying();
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

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any
            // other value reset the drawable with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one drawable; OFF and unexpected values use the
            // secondary tint, the two repeating modes the primary one.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String text) {
        // One Toast object is reused, so quick successive messages replace the text instead of
        // queuing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        // Each text setter looks its view up lazily and skips the update when the layout has no
        // such view.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(final String statusText) {
        // statusText is recorded even without a view; it is saved in the bundle and compared with
        // no_track by updateNowPlayingUi and AudioServiceReceiver.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void stopBlinking() {
        // The time view is forced visible so stopping in the hidden half of a blink does not leave
        // it hidden.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(final String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service returns.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // ShoutcastInfo.empty() is compared by reference, so only that exact object means "no
        // stream data".
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // With stream data the title gets two line separators and the current song title, and
            // the stream section lists status, listeners, peak, maximum and bitrate on separate
            // lines; status 0 reads as offline.
            final String property = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Unlike updateNowPlayingUi, this reuses a cached seek bar and looks it up only when none
        // is held.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // The blinker's runnable toggles the current time view until stopBlinking or onDestroy
        // stops it.
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // A null service or null new playlist leaves everything unchanged; otherwise the service
        // always ends up holding newPlaylist, even when it held no playlist before.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist does not match the old local one but is the same
                // playlist as the new one, the current track is carried over; if it is a different
                // playlist the method returns and the service keeps it.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when its item equals the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri, giving -1 when neither finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows the
                // right state for the current track.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        // Both indicators are redrawn from the stored preferences.
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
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
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers to load, expand, save and error requests sent by this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false without a service, true when the
                // service has no playlist or one that is the same as the old local one, false when
                // it plays another.
                final boolean restoreServicePlaylist = !(Audio39289.this.audioService == null
                        || Audio39289.this.audioService.getPlaylist() != null && !Audio39289.this.audioService.getPlaylist().isSamePlaylist(Audio39289.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio39289.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio39289.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio39289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored shuffle and repeat modes, is synced
                    // with the service and shown; it is then sent back through savePlaylist.
                    Audio39289.this.playlist = loadedPlaylist;
                    Audio39289.this.playlist.repeatMode = repeatMode;
                    Audio39289.this.playlist.shuffleMode = shuffleMode;
                    Audio39289.this.syncServicePlaylist(Audio39289.this.playlist);
                    Audio39289.this.refreshPlaylistAdapter();
                    Audio39289.this.updateModeIcons();
                    Audio39289.this.savePlaylist();
                    if (restoreServicePlaylist) {
                        Audio39289.this.audioService.setPlaylist(Audio39289.this.playlist);
                        Audio39289.this.audioService.retryCount = 0;
                    }
                    Audio39289.this.updateNowPlayingUi();
                    // After a load the time display blinks when the service is paused on this
                    // playlist, as after a fresh connection.
                    if (Audio39289.this.audioService != null && Audio39289.this.isPlaylistPlaying()
                            && Audio39289.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio39289.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist leads to a full expansion from the resources.
                Audio39289.this.expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean restoreServicePlaylist = !(Audio39289.this.audioService == null
                        || Audio39289.this.audioService.getPlaylist() != null && !Audio39289.this.audioService.getPlaylist().isSamePlaylist(Audio39289.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio39289.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio39289.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio39289_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Same steps as for a loaded playlist, without saving, because expandPlaylist
                    // asked the manager to save after expanding.
                    Audio39289.this.playlist = expandedPlaylist;
                    Audio39289.this.playlist.repeatMode = repeatMode;
                    Audio39289.this.playlist.shuffleMode = shuffleMode;
                    Audio39289.this.syncServicePlaylist(Audio39289.this.playlist);
                    Audio39289.this.refreshPlaylistAdapter();
                    Audio39289.this.updateModeIcons();
                    if (restoreServicePlaylist) {
                        Audio39289.this.audioService.setPlaylist(Audio39289.this.playlist);
                        Audio39289.this.audioService.retryCount = 0;
                    }
                }
                // The refresh action is hidden even when no expanded playlist was returned.
                Audio39289.this.hideRefreshAction();
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39289.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the refresh action; a status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                final String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio39289.this.hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies the service's broadcasts to the player controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Everything is ignored while the service holds another playlist, so this screen's
            // controls never show a different list's track.
            if (!Audio39289.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with progress at zero;
                // Stopped clears the title unless it already reads no_track; Playing refreshes the
                // whole control area; Paused shows play and starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio39289.this.audioService != null) {
                            Audio39289.this.setTrackTitleText(Audio39289.this.audioService.getNowPlayingText());
                        }
                        Audio39289.this.setPlayPauseVisible(true);
                        Audio39289.this.stopBlinking();
                        if (Audio39289.this.seekBar != null) {
                            Audio39289.this.seekBar.setProgress(0);
                        }
                        Audio39289.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio39289.this.resetProgress();
                        Audio39289.this.setPlayPauseVisible(false);
                        Audio39289.this.stopBlinking();
                        if (Audio39289.this.statusText != null && !Audio39289.this.statusText.equals(Audio39289.this.getString(R.string.no_track))) {
                            Audio39289.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio39289.this.updateNowPlayingUi();
                        Audio39289.this.setPlayPauseVisible(true);
                        Audio39289.this.stopBlinking();
                        break;
                    case Paused:
                        Audio39289.this.setPlayPauseVisible(false);
                        Audio39289.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row states follow playback.
                final RecyclerView.Adapter adapter = Audio39289.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio39289.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                    Audio39289.this.seekBar.setProgress(position);
                    Audio39289.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped is replaced by an empty title unless the title already reads no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio39289.this.audioService != null && Audio39289.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio39289.this.statusText != null && !Audio39289.this.statusText.equals(Audio39289.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio39289.this.getString(R.string.no_track);
                }
                Audio39289.this.setTrackTitleText(nowPlayingText);
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                // Only ERROR updates the title, and only when the broadcast carries a message.
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio39289.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist track with the cache files and the
     * service's playback on a background thread, then redraws the list on the main thread if
     * anything changed; activity must be set before execute, because every step reads through it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio39289 activity;

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // No redraw happens after cancellation or when nothing changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), which list items are matched against with isSameAs.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each track, so a cancel stops the
                    // pass between items.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // missing; a DOWNLOADED item without the flag gets it when the
                                // file is present, or falls back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // downloaded; a PLAYING or STREAMING record for any track other
                                // than the service's current one is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and no change when it is
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                    // Without a service only the cached flag and file presence are reconciled, as
                    // above.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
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
                final AudioCacheService service = this.activity.audioCacheService;
            }
            // The flag is boxed for onPostExecute, which casts the result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
