/*
 * Presents one audio playlist in a RecyclerView above a transport bar, while the bound
 * AudioService does the playing: the activity sends it intents or calls, and its local broadcasts
 * come back through AudioServiceReceiver to update the bar. onStart binds the service and
 * registers three receivers and onStop undoes both, so service-dependent code checks audioService
 * for null. An expandable track list is loaded, expanded and saved by Audio39307_PlaylistManager,
 * which returns it through a static slot and a broadcast; otherwise onCreate builds it from
 * resource arrays. Shuffle and repeat persist in shared preferences, and context menus lead to
 * track info, sound setting and cache actions.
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

public class Audio39307 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so it is shared by every instance of this activity class; the static block sets it
     * to true when the class loads.
     */
    private static boolean sFirstRun;
    /**
     * One helper object for all instances; isHelperEnabled passes it this activity and the key
     * "none".
     */
    private static AndromoActivity.ActivityHelper helper;
    /**
     * Last background colour applyColors received other than -1; it is painted on the
     * music_controls layout.
     */
    private int backgroundColor;
    /**
     * Text most recently passed to setTrackTitle. It outlives the title view, is saved as
     * "StatusText", and comparisons with R.string.no_track decide whether updatePlayerControls and
     * the broadcast handler overwrite the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, and onServiceDisconnected leaves it set, so callers test it
     * for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered with localBroadcastManager: onStart creates and registers it,
     * onStop unregisters it and sets it back to null so the next start registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheServiceConnection. Context-menu cache actions call it directly when
     * it is set and otherwise start AudioCacheService with an equivalent intent; cancel download
     * has no intent form and needs it set.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same lifecycle as audioServiceReceiver; it listens for the playlist manager's loaded,
     * not-loaded, saved, expanded and error broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache check; onStop cancels it with interruption allowed and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused each time the dialog is prepared;
     * onSaveInstanceState reads the scroll position of its scrollview child.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info scroll view, saved and restored with instance state and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Content for the track-info dialog. fillTrackInfo, TrackInfoMetadataListener or
     * TrackInfoFallbackRunnable fill these before showDialog(2), and each survives recreation
     * through instance state; an empty or null field hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. onPrepareDialog starts
     * the lookup from it, and saving it as "GettingTrackInfo" lets a recreated activity run the
     * lookup again.
     */
    AudioItem pendingItem;
    /**
     * Lookup in progress for pendingItem. Cancelling dialog 3 or destroying the activity cancels
     * it; each completion path clears it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose lookup produced no usable info. isNewInvalidUrl compares
     * against it so the same stream is not queried again; volatile so a write made on one thread
     * is seen on another.
     */
    volatile String lastInvalidUrl;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding; then
     * Audio39307_PlaylistManager loads, expands and saves the list instead of onCreate building
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both playlist and service are ready;
     * refreshPlaylistAdapter and onServiceConnected consume and clear it, with autoPlayTrack
     * taking precedence.
     */
    private boolean pendingScrollToTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the options menu exists or when onCreateOptionsMenu
     * removed it; the spinner helpers work through it.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request that arrived while refreshItem was null. onCreateOptionsMenu starts the
     * spinner if it is set, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog counts as open; onPrepareDialog fills the dialog only when
     * it is set, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by the service's own object when both are the
     * same playlist, and by the manager's result after a load or expand.
     */
    private Playlist playlist;
    private MetadataLoader cacheItemHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to ListNames.getName to build the fallback share text; it starts at -1.
     */
    int highlightedIndex;
    /**
     * Pending sound request: the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index. They survive the permission dialogs and the system settings screen, and -1
     * in both means nothing is pending.
     */
    private int permissionRequestTrack;
    private int permissionRequestIndex;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode;
    /**
     * One reused toast, so a new message replaces the shown text rather than queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for the main controls and labels, and for shuffle or repeat when on; accentColor is the
     * tint when they are off. applyThemeColors sets both.
     */
    private int normalColor;
    private int accentColor;
    /**
     * serviceBound is set by the connection callbacks; bindRequested is set as soon as a bind is
     * issued so onStart does not issue a second one while the first is still pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These gate the context-menu entries and their handlers; the three sound actions start off
     * and sharing starts on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the share action stays in the options menu.
     */
    private boolean shareMenuVisible;
    /**
     * Visibility the blinker applies next to the current-time label; it flips on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper; track-info results are posted here before they touch dialogs.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then or if no display was returned.
     */
    private int lastRotation;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, -1 for none. It is played once
     * the playlist and service are both ready, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack;
    /**
     * Set up in the constructor; onStart and playTrackAt bind with it and onStop unbinds with it.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Periodic timer that flashes the current-time label while playback is paused.
     */
    private BlinkTimer blinker;
    /**
     * Moves the seek bar and time label to the service position and reposts itself every second
     * while the service is playing.
     */
    private Runnable progressUpdater;

    static {
        sFirstRun = true;
        helper = new AndromoActivity.ActivityHelper();
    }

    /**
     * Sets the defaults the rest of the class reads: -1 marks no highlighted row, no pending
     * permission request, no known rotation and no auto-play track, and the two colours hold until
     * applyThemeColors replaces them.
     */
    public Audio39307() {
        this.highlightedIndex = -1;
        this.permissionRequestTrack = -1;
        this.permissionRequestIndex = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = 0xDFFFFFFF;
        this.accentColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;

        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                // Pulls the service instance out of the binder's reference; the null checks that
                // follow cover a reference that yields nothing.
                Audio39307.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio39307.this.serviceBound = true;
                // Redraws the bar now that the service is known.
                Audio39307.this.updatePlayerControls();
                // Reconnecting to a paused service that holds this playlist starts the flashing
                // time label, matching what a Paused broadcast would do.
                if ((Audio39307.this.audioService != null) && (Audio39307.this.isCurrentPlaylistPlaying())
                        && (Audio39307.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                    Audio39307.this.startTitleBlink();
                }
                // Playlist reconciliation: if the service already holds a non-empty list, the
                // activity adopts the service's object when it is the same playlist, so current
                // index and state come from the player, and leaves a different list alone; if the
                // service holds nothing, it receives this activity's list.
                if ((Audio39307.this.playlist != null) && (Audio39307.this.audioService != null)) {
                    final Playlist servicePlaylist = Audio39307.this.audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (Audio39307.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio39307.this.playlist = servicePlaylist;
                            Audio39307.this.audioService.retryCount = 0;
                            Audio39307.this.audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio39307.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio39307.this.audioService.setPlaylist(Audio39307.this.playlist);
                        Audio39307.this.audioService.retryCount = 0;
                        Audio39307.this.audioService.setAutoResume(false);
                    }
                    // Auto-play wins over pendingScrollToTrack and both are cleared so neither
                    // repeats. playTrackAt hands this playlist to the service, so this replaces
                    // whatever the service was playing.
                    if (Audio39307.this.autoPlayTrack >= 0) {
                        Audio39307.this.playTrackAt(Audio39307.this.autoPlayTrack);
                        Audio39307.this.autoPlayTrack = -1;
                        Audio39307.this.pendingScrollToTrack = false;
                    } else if (Audio39307.this.pendingScrollToTrack) {
                        Audio39307.this.playTrackAt(0);
                        Audio39307.this.pendingScrollToTrack = false;
                    }
                }
                // Shuffle and repeat icons are redrawn from stored preferences whether or not a
                // playlist was reconciled.
                Audio39307.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its old reference.
                Audio39307.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                // Stores the cache service, points it at "audio_cache.dat", then calls
                // mergeAndDelete with this activity's own cache file name, in that order.
                Audio39307.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio39307.this.cacheServiceBound = true;
                Audio39307.this.audioCacheService.changeFile("audio_cache.dat");
                Audio39307.this.audioCacheService.mergeAndDelete("Audio39307_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clears the flag and cacheItemHolder; audioCacheService keeps its reference.
                Audio39307.this.cacheServiceBound = false;
                Audio39307.this.cacheItemHolder = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio39307.this.currentTimeView != null) {
                    if (Audio39307.this.blinkVisible) {
                        Audio39307.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio39307.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio39307.this.blinkVisible = !Audio39307.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio39307.this.audioService != null) {
                    if (Audio39307.this.seekBar != null) {
                        // getPosition returns -1 when no position is known; the label then reads
                        // "0:00".
                        final int position = Audio39307.this.audioService.getPosition();
                        if (position != -1) {
                            Audio39307.this.seekBar.setProgress(position);
                            Audio39307.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio39307.this.seekBar.setProgress(position);
                            Audio39307.this.setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing ends the chain by itself when playback
                        // pauses or stops; updatePlayerControls starts it again.
                        if (Audio39307.this.audioService.isPlaying()) {
                            Audio39307.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Asks the shared static helper, with key "none", whether its behaviour applies to this
     * activity.
     */
    @Override
    protected final boolean isHelperEnabled() {
        return Audio39307.helper.isEnabled(this, "none");
    }

    /**
     * Activity classes listed in the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio39307_activity_title);
    }

    /**
     * Uses the audio_main layout, which the view lookups in onCreate expect.
     */
    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons, restores saved state, then sets up the playlist
     * in one of three ways: load through the manager, build directly from resource arrays, or wait
     * for a manager job already running. Auto-play from the launch intent is read only on a fresh
     * start, never on recreation.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio39307_activity_title);
        // The control bar lives in a ViewStub. An inflated id of -1 (View.NO_ID) keeps the ids
        // defined in music_controls, which later lookups such as R.id.play rely on.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayPauseVisibility switches between them
        // repeatedly; the other buttons only need their click listener.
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
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so setHasFixedSize lets it
        // skip relayout of itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoRequested;
        // Restoring after recreation. A pending track-info item counts as a track-info request
        // even if the dialog was not yet shown, which makes an expandable playlist load below use
        // a max age of 0.
        if (bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastInvalidUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text is written straight back into the title view.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        final Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack, so rotating the screen does not play the track
        // again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingScrollToTrack = false;
        // Skipped while the manager is already loading or expanding, because its broadcast will
        // deliver the list. For an expandable list the max age is normally 86400000 ms, that is 24
        // hours, and 0 while track info is showing or being fetched.
        if (!Audio39307_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39307_track_types, R.array.Audio39307_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.sendLoadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // shuffle and repeat taken from stored preferences and this class name recorded as
                // owner, then attached to the list view.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio39307/playlist_341749_214224_39307";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio39307_track_files,
                        R.array.Audio39307_track_titles, R.array.Audio39307_track_descriptions,
                        R.array.Audio39307_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // A manager job is already running. On a fresh start the expandable flag is
            // recomputed; after recreation the restored value is kept. An expansion in progress
            // shows the spinner, deferred through refreshPending if the menu does not exist yet.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39307_track_types, R.array.Audio39307_track_files);
            }
            if (Audio39307_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a banner into contentAdLayout; refreshAds repeats this.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means take the colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * color of -1 derives the normal colour from the toolbar theme, keeping the current value when
     * there is no such theme. Any other value is used as is. accentColor is the theme's inactive
     * shade of it, used for shuffle and repeat when they are off.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.normalColor = color;
        }
        // The accent starts equal to the normal colour, so without a toolbar theme shuffle and
        // repeat look the same whether on or off.
        this.accentColor = this.normalColor;
        final int themeResId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId2), this.normalColor);
        }
        // Every control is retinted with SRC_IN, which keeps each icon's shape and replaces its
        // colour. Shuffle and repeat get the accent here; updateShuffleIndicator and
        // updateRepeatIndicator later pick the colour per mode.
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.normalColor);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.normalColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.normalColor);
        }
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        // A background of -1 leaves the control bar's background as it was. The foreground colour
        // follows the rules of applyThemeColors.
        if (backgroundColor != -1) {
            // Stored and painted on the control bar, looked up by its music_controls id.
            this.backgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * Builds "audio_event": the lower-cased "Audio" plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the three local receivers, each only if not already done,
     * then redraws the bar. The matching teardown is in onStop, so these run again after every
     * stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // A bind is issued only when neither bound nor already requested. The START intent carries
        // player type 0, and flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if
        // needed; onServiceConnected completes the setup.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent action = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.START", null, this, AudioService.class);
            action.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
            this.bindService(action, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // Service events: state, now-playing text, position, track change and error.
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            final IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Manager results for this playlist: loaded, not loaded, saved, expanded and error.
            final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Redraws with what is known now; onServiceConnected redraws again when the binding
        // completes.
        this.updatePlayerControls();
    }

    /**
     * Only an expandable list is revisited after the activity comes back from being stopped. An
     * EXPANDED manager status triggers a new expansion, and SAVED reloads the saved file with a
     * 24-hour max age; ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio39307_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.sendExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.sendLoadPlaylist(86400000L);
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
     * Saves the list scroll position and playback state each time the activity leaves the
     * foreground, and clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache check, unbinds and unregisters, and drops the cached seek bar and title views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio39307_PlaylistManager.isSavingOrExpanding(this)) {
            this.sendSavePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again. If the connection never arrived,
        // serviceBound is false and nothing is unbound here.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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
        // Forgetting these views makes updatePlayerControls and setTrackTitle look them up again,
        // and a null title view also makes updatePlayerControls rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh spinner and clears any deferred request.
        this.stopRefreshSpinner();
    }

    /**
     * Cancels a running track-info lookup, clears the pending item and the service reference, and
     * stops the blinker before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: track-info content and state, the pending lookup item,
     * the last invalid stream uri, spinner and refresh flags, the expandable flag and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastInvalidUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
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
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager service to expand the track arrays into a full playlist. The playlist
     * shell, with path, load mode, modes and owner, goes to the manager through its static
     * setCurrentPlaylist, and the intent carries the array resource ids, the JSON file name and a
     * request to save after expanding. PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING,
     * stops the spinner started here.
     */
    private void sendExpandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39307_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio39307/playlist_341749_214224_39307";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio39307_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39307_track_files);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39307_track_titles);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39307_track_descriptions);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39307_track_types);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39307_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first row, then runs any pending
     * auto-play. The activity serves as the adapter's context, context-menu listener and click
     * listener.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio39307));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        boolean samePlaylist = false;
        // Returns to the row savePlaylistPosition stored in this activity's own preferences,
        // defaulting to the top.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service; if either is missing, autoPlayTrack
        // stays set for onServiceConnected to use.
        if ((this.playlist == null) || (this.audioService == null)) {
            return;
        }
        // Playback starts only if the service is stopped, or paused on a different playlist.
        // Example: a service paused on this same list keeps its paused track instead of jumping to
        // autoPlayTrack, and autoPlayTrack is still reset to -1.
        if (this.autoPlayTrack >= 0) {
            samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && (!samePlaylist))) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.pendingScrollToTrack) {
                return;
            }
            samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && (!samePlaylist))) {
                this.playTrackAt(0);
            }
        }
        this.pendingScrollToTrack = false;
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row being removed, is
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio39307.getEventName();
        this.getString(R.string.Audio39307_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio39307");
    }

    /**
     * Makes listIndex current in the local playlist, then, if the adapter has an item there and
     * the service exists, hands the playlist to the service and starts playback with a play intent
     * carrying the index.
     */
    private void playTrackAt(final int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter == null) ? null : ((AudioItem) adapter.getItem(listIndex));
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", listIndex);
                // startService keeps the service running after the activity unbinds, which a bind
                // alone does not.
                startService(intent);
                // Clearing the cached title view makes the next updatePlayerControls rewrite the
                // title with the new now-playing text.
                this.trackTitleView = null;
                // If not bound, the same intent is used to bind and onServiceConnected redraws;
                // otherwise the bar is redrawn now.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.audioServiceConnection, 1);
                } else {
                    this.updatePlayerControls();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds
     * scroll position; it stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dalvitix.dev9.englishaudiobiblekjv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the stored preference, then shows message if it is non-empty. commit writes to disk
     * before returning.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, reshuffling for
     * SHUFFLE, then updates the icon, stores the mode and shows message if it is non-empty.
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
            // The service's list is reshuffled unless hasSameOrder reports it already matches the
            // local order; with no local playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default. Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only if
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.RepeatMode valueOf = null;
        if (audioPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            } else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode valueOf = null;
        if (audioPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            } else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    /**
     * Stores the first completely visible row as listIndex, 0 when the layout manager reports -1
     * because none is fully visible, plus the playlist's playback state and current index, in this
     * activity's own preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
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
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, shows share as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or
     * removes it, and keeps the refresh item only when needRefresh, starting a spinner that was
     * requested before the menu existed. The base class's createOptionsMenu supplies the result.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on; a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled to true stop here; all others, including repeat entries without a
     * playlist and both shuffle entries, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // Shuffle entries leave handled false, so after the mode changes the item is also passed to
            // the superclass.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is stored first so refreshPlaylistAdapter can return to it
                // when the expanded list arrives.
                this.savePlaylistPosition();
                this.sendExpandPlaylist();
                Audio39307.getEventName();
                this.getString(R.string.Audio39307_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio39307");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the first source that yields something: the service's
            // now-playing text, unless it is the no-track string, followed by the uri of a remote
            // current item; then the local playlist's current item; then a fallback naming the
            // list. Example: now-playing "Track A" and a remote item with uri U give listening_to
            // formatted with "Track A", a space, then U.
            case R.id.share: {
                String shareText = "";
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(this.getString(R.string.no_track)))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                // The fallback uses ListNames.getName with highlightedIndex.
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ListNames.getName(this, this.highlightedIndex))
                        : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Sends the service's stop action; the item counts as handled even without a
                // service.
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when the service holds the same playlist as this activity, whether playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Builds the row menu for a valid playlist position. Each entry's group id names the action (6
     * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share) and its item id
     * carries the position, which onContextItemSelected reads back. Track info is offered only
     * when the item exists, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as playlist position. Besides the groups
     * onCreateItemContextMenu adds, groups 11 to 19 cover playback and cache actions; unlisted
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 0:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(menuItem);
            // Sound actions need two permissions in order: writing system settings first, on API
            // 23 and later, then external storage. If settings are already writable the storage
            // step starts at once; otherwise the settings request runs and onActivityResult
            // continues with storage.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                // Returns true even when the action is switched off, so the base class never sees
                // these groups.
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Sharing one row uses describeItem, falling back to the list name if that is empty; a
            // missing item or playlist shows an error toast instead.
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            final String description = describeItem(item);
                            final String text = description.length() == 0
                                    ? getString(R.string.listening_to, ListNames.getName(this, highlightedIndex))
                                    : description;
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
                return true;
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the lookup from
            // pendingItem.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 15 and 14 both play the row and record a play event.
            case 15:
                this.playTrackAt(itemId);
                Audio39307.getEventName();
                this.getString(R.string.Audio39307_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39307");
                return true;
            case 14:
                this.playTrackAt(itemId);
                Audio39307.getEventName();
                this.getString(R.string.Audio39307_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39307");
                return true;
            // Download-and-play, only for downloadable, non-live items. A PendingIntent wraps a
            // PLAY intent for this row and playlist, with a pending LOAD intent so the manager can
            // reload the playlist file, and is handed to the cache download with autoplay set.
            case 11:
                if ((this.playlist != null)) {
                    final AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents whose intents differ only in extras would otherwise match
                        // and reuse one another's extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_MANAGER_PREFIX", Audio39307_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio39307_PlaylistManager.createLoadIntent(this, "Audio39307_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the uri, the autoplay flag and the pending
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            Audio39307.getEventName();
                            this.getString(R.string.Audio39307_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio39307");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only, without autoplay, under the same downloadable and non-live rules.
            case 12:
                if ((this.playlist != null)) {
                    final AudioItem item = playlist.getItem(itemId);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; no intent is sent in its place.
            case 13:
                if ((this.playlist != null) && (audioCacheService != null)) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            // Pause and stop act only when the row is the current track of the service's playlist,
            // which must be this playlist.
            case 16:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            // Restart from the beginning: the current track of this playlist is sought to 0 and
            // its stored progress reset; any other row only has its stored progress reset, which
            // needs the cache service. The list redraws if anything was reset.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file for the row, directly or by a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
    }

    /**
     * Runs the storage step of a sound request, keeping group and index in fields. If not granted,
     * it shows a rationale dialog or asks directly, using the group number as request code so
     * onRequestPermissionsResult can continue. If granted, it acts now: group 1 becomes ringtone
     * type 1, 2 stays 2, and 3 becomes alarm type 4, then clears the pending request.
     */
    private void requestStoragePermission(final int permissionRequestTrack, final int permissionRequestIndex) {
        this.permissionRequestTrack = permissionRequestTrack;
        this.permissionRequestIndex = permissionRequestIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The positive button requests the permission with the group as request
                        // code; the negative one drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio39307.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio39307.this.permissionRequestTrack);
                                return;
                            default:
                                Audio39307.this.permissionRequestTrack = -1;
                                Audio39307.this.permissionRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio39307.this.permissionRequestTrack = -1;
                        Audio39307.this.permissionRequestIndex = -1;
                    }
                });
            } else {
                // Requested without a rationale; the result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestTrack);
            }
        } else {
            switch (permissionRequestTrack) {
                case 1:
                    this.setRingtoneOrSound(permissionRequestIndex, 1);
                    break;
                case 2:
                    this.setRingtoneOrSound(permissionRequestIndex, 2);
                    break;
                case 3:
                    this.setRingtoneOrSound(permissionRequestIndex, 4);
                    break;
                default:
                    break;
            }
            this.permissionRequestTrack = -1;
            this.permissionRequestIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to onCancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Continues a storage request by request code: 1 ringtone, 2 notification, 3 alarm as sound
     * type 4. Acting needs a non-empty result with the first permission granted. The pending
     * request is cleared in every case, including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestTrack = -1;
        this.permissionRequestIndex = -1;
    }

    /**
     * Explains why settings access is needed; the positive button opens the system write-settings
     * screen for this package with request code 50, handled in onActivityResult. Any other outcome
     * drops the pending request.
     */
    private void requestSettingsPermission(final int permissionRequestTrack, final int permissionRequestIndex) {
        this.permissionRequestTrack = permissionRequestTrack;
        this.permissionRequestIndex = permissionRequestIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev9.englishaudiobiblekjv"));
                        Audio39307.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio39307.this.permissionRequestTrack = -1;
                        Audio39307.this.permissionRequestIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio39307.this.permissionRequestTrack = -1;
                Audio39307.this.permissionRequestIndex = -1;
            }
        });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23) || (Settings.System.canWrite(this));
    }

    /**
     * Clears the lookup state at once, then on the handler's thread closes progress dialog 3,
     * fills the fields, resets the scroll and opens dialog 2. The analytics label depends on
     * whether the item's uri differs from lastInvalidUrl.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio39307.this.removeDialog(3);
                    Audio39307.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio39307.this.trackInfoScrollY = 0;
                    Audio39307.this.showingTrackInfo = true;
                    Audio39307.this.showDialog(2);
                    if (Audio39307.this.isNewInvalidUrl(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last stream with no info; a null uri gives
     * false.
     */
    private boolean isNewInvalidUrl(final String uri) {
        return (uri != null) && (!uri.equals(this.lastInvalidUrl));
    }

    /**
     * Creates dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog; other
     * ids go to the base class. Content is filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Closing either way clears showingTrackInfo, so onPrepareDialog and saved
                    // state no longer treat the dialog as open.
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio39307.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio39307.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes dialog 3 so the next showDialog(3)
                // creates and prepares a new one; with no task running, nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio39307.this.metadataTask != null) {
                            Audio39307.this.metadataTask.cancel(true);
                            Audio39307.this.metadataTask = null;
                            Audio39307.this.pendingItem = null;
                            Audio39307.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    /**
     * Runs before each display of a managed dialog. For dialog 2 it copies the track-info fields
     * into the view; for dialog 3 it starts the lookup for pendingItem, whose completion opens
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section, made of heading, divider line and text, is shown only when its field
            // is non-empty and is gone otherwise; the title alone falls back to a no-title string.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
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
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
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
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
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
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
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
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the new text is laid
                        // out, so scrollTo has content to scroll; this happens only when a
                        // description is present.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio39307.this.trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams: a uri not already known to have no info is queried with
                // StreamInfoTask; a known one skips the network and shows the dialog with empty
                // stream info.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewInvalidUrl(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
                                // A null or empty result records the uri as lastInvalidUrl, clears
                                // the lookup and closes the progress dialog without showing dialog
                                // 2.
                                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                    Audio39307.this.showTrackInfo(pendingItem, shoutcastInfo);
                                    return;
                                }
                                Audio39307.this.lastInvalidUrl = pendingItem.uri;
                                Audio39307.this.metadataTask = null;
                                Audio39307.this.pendingItem = null;
                                if (Audio39307.this.handler != null) {
                                    Audio39307.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio39307.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        });
                        // Recorded so cancelling dialog 3 or onDestroy can cancel it.
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final ShoutcastInfo shoutcastInfo) {
                        if (shoutcastInfo != null) {
                            Audio39307.this.showTrackInfo(pendingItem, shoutcastInfo);
                            return;
                        }
                        Audio39307.this.lastInvalidUrl = pendingItem.uri;
                        Audio39307.this.metadataTask = null;
                        Audio39307.this.pendingItem = null;
                        if (Audio39307.this.handler != null) {
                            Audio39307.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio39307.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors under the playlist's folder. Example:
                // folder "books" and uri "a.mp3" give "books/a.mp3"; a null or empty folder uses
                // "a.mp3" as is. An IOException falls back to showing title and description only.
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoMetadataListener(this, pendingItem));
                    this.metadataTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets of a playlist live in its folder, if one is set
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed one throws an IOException and takes the fallback path.
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallbackRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                // Other items are read by FileInfoTask from their uri; TrackInfoMetadataListener
                // shows the result.
                final FileInfoTask fileInfoTask = new FileInfoTask(new TrackInfoMetadataListener(this, pendingItem));
                this.metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Without an item, the dialog is closed, a toast says so and an error event is logged.
            if (this.handler != null) {
                this.handler.post(new TrackInfoToastRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage step follows, so group 2 and index 5 continue as
     * requestStoragePermission(2, 5); otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.permissionRequestTrack != -1) && (this.permissionRequestIndex != -1)) {
                    this.requestStoragePermission(this.permissionRequestTrack, this.permissionRequestIndex);
                }
            } else {
                this.permissionRequestTrack = -1;
                this.permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having it.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * position is a playlist index and ringtoneType a sound type: 1 ringtone, 2 notification, 4 alarm. It requires
     * mounted external storage, refuses live streams, and needs telephony for a ringtone.
     * SetRingtoneService does the work with the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if ((this.playlist != null)) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((this.hasTelephony()) || (ringtoneType != 1)) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for sound types 1, 2 and 4; any other value throws IllegalArgumentException, so
     * callers pass only these.
     */
    private String getTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds share text for an item: the title with any of artist, album and year in parentheses,
     * followed by the uri for remote items; without a title it uses the uri, or nothing. The
     * result always goes through R.string.listening_to.
     */
    private String describeItem(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with only a
                // year it gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses after the title
                    String details = title + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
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
                // Example: a remote item titled "T" with uri U gives "T U".
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Handles the transport bar. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it holds this playlist and otherwise move the local current
     * index; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        if (id == R.id.prev) {
                            if (this.isCurrentPlaylistPlaying()) {
                                final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                this.startService(previousIntent);
                            } else if (playlist != null) {
                                // Without the service on this list, only the local index moves and
                                // the list redraws to mark the new current row; nothing plays.
                                playlist.previous();
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if (id == R.id.next) {
                            if (this.isCurrentPlaylistPlaying()) {
                                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                this.startService(nextIntent);
                            } else if (playlist != null) {
                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if (id == R.id.indicator_shuffle) {
                            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                            } else {
                                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                            }
                        } else if (id == R.id.indicator_repeat) {
                            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                    } else if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                } else if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (audioService != null) {
                // Play hands this playlist to the service and asks for its current index, or 0
                // with no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int listIndex;
                if (playlist != null) {
                    listIndex = playlist.getCurrentIndex();
                } else {
                    listIndex = 0;
                }
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.TRACK_INDEX", listIndex);
                playIntent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                Audio39307.getEventName();
                this.getString(R.string.Audio39307_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio39307");
            }
        }
    }

    /**
     * Expands the refresh item's action view; without the item yet, remembers the request in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item's action view if present and clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Redraws the bar from the service. With the service on this playlist the seek bar is enabled
     * and set from duration and position, the title may be updated and the progress loop started;
     * otherwise everything resets to no track and the list redraws.
     */
    private void updatePlayerControls() {
        // Looked up anew on each call because onStop drops the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null && this.isCurrentPlaylistPlaying())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the title view is not cached, no text is
                    // known, or the current text is the no-track string, so a title set by a
                    // broadcast, such as an error message, is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // A -1 from getPosition or getDuration shows "0:00" and a zero bar.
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
                    // Starts the once-a-second progress loop only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service holds this playlist; the time
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio39307.this.audioService != null) {
                            if (Audio39307.this.isCurrentPlaylistPlaying()) {
                                Audio39307.this.audioService.seekTo(progress);
                            }
                            Audio39307.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.setPlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAgeMillis is the max age in milliseconds handed to the manager along with the file name.
     */
    private void sendLoadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.action.LOAD", null, this, Audio39307_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39307_playlist.json");
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The manager reads the playlist to save from its static setCurrentPlaylist slot, so it is set
     * before the SAVE intent is sent.
     */
    private void sendSavePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.action.SAVE", null, this, Audio39307_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.FILENAME", "Audio39307_playlist.json");
        Audio39307_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Pause shows only while playing with the service on this playlist; otherwise play shows. The
     * two buttons are never visible together.
     */
    private void setPlayPauseVisibility(final boolean playing) {
        int showPause;
        if (playing && this.isCurrentPlaylistPlaying()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and other modes restore the shuffle icon in the accent colour; SHUFFLE only
     * retints the current drawable in the normal colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon, in the
     * accent and normal colour respectively. In ALL_TRACKS the second setColorFilter replaces the
     * first, so the final tint is normalColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * An empty or null message shows nothing.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Looks the view up once and keeps it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(final String text) {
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

    /**
     * statusText is recorded even when no title view exists, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Forces the time label visible because the blinker may have stopped while it was hidden; does
     * nothing if the label was never found.
     */
    private void stopTitleBlink() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, as the service
     * maps it, exists on disk. PlaylistCacheTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * With stream info, the title becomes the item title, a blank line, then the current song. The
     * stream block lists status, listeners, peak, maximum and bitrate. Artist, album and year are
     * emptied here (a file's tags come through TrackInfoMetadataListener), so those dialog
     * sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Example: item title "Station" and song "Song" give "Station", two line separators, then
        // "Song"; an empty song title leaves just "Station". A non-zero status selects the online
        // string.
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Zeroes the seek bar and time label, finding the bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // Hands the given playlist to the service, keeping the current track if the service was playing the same list
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one. When they do not match but are the same
                // playlist, the current index is carried over: the service's own index if its item
                // is the playing item, otherwise the playing item found by identity, then by uri.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different playlist that does not match stays with the service, which keeps
                    // playing it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    // An index of -1 or outside the list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Overridden without calling the base class, so its handling does not run when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it reads
     * the action and changes no state.
     */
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
     * Applies manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist with the
     * manager's static current playlist, PLAYLIST_NOT_LOADED starts an expansion, and ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean adoptPlaylist = true;
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new list is forced on the service
                // only if the service exists and either has no playlist or holds the same playlist
                // as the one shown so far. When this stays true audioService is non-null, which
                // the later setPlaylist call needs.
                if (Audio39307.this.audioService == null
                        || Audio39307.this.audioService.getPlaylist() != null && !Audio39307.this.audioService.getPlaylist().isSamePlaylist(Audio39307.this.playlist)) {
                    adoptPlaylist = false;
                }
                // Stored modes win over whatever the loaded list carries.
                final Playlist.RepeatMode repeatMode = Audio39307.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio39307.this.getShuffleMode();
                final Playlist loaded = Audio39307_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio39307.this.playlist = loaded;
                    Audio39307.this.playlist.repeatMode = repeatMode;
                    Audio39307.this.playlist.shuffleMode = shuffleMode;
                    Audio39307.this.syncServicePlaylist(Audio39307.this.playlist);
                    Audio39307.this.refreshPlaylistAdapter();
                    Audio39307.this.updateModeIndicators();
                    // The loaded list is saved back through the manager.
                    Audio39307.this.sendSavePlaylist();
                    if (adoptPlaylist) {
                        Audio39307.this.audioService.setPlaylist(Audio39307.this.playlist);
                        Audio39307.this.audioService.retryCount = 0;
                    }
                    Audio39307.this.updatePlayerControls();
                    if ((Audio39307.this.audioService != null) && (Audio39307.this.isCurrentPlaylistPlaying())
                            && (Audio39307.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Audio39307.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, so the arrays are expanded instead, and the expansion saves its
                // result.
                Audio39307.this.sendExpandPlaylist();
                return;
            }
            if ("com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio39307.this.audioService == null
                        || Audio39307.this.audioService.getPlaylist() != null && !Audio39307.this.audioService.getPlaylist().isSamePlaylist(Audio39307.this.playlist)) {
                    adoptPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio39307.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio39307.this.getShuffleMode();
                final Playlist loaded = Audio39307_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio39307.this.playlist = loaded;
                    Audio39307.this.playlist.repeatMode = repeatMode;
                    Audio39307.this.playlist.shuffleMode = shuffleMode;
                    Audio39307.this.syncServicePlaylist(Audio39307.this.playlist);
                    Audio39307.this.refreshPlaylistAdapter();
                    Audio39307.this.updateModeIndicators();
                    if (adoptPlaylist) {
                        Audio39307.this.audioService.setPlaylist(Audio39307.this.playlist);
                        Audio39307.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio39307.this.stopRefreshSpinner();
                return;
            }
            if (!"com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev9.englishaudiobiblekjv.Audio39307.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; valueOf throws IllegalArgumentException
                // for any other name.
                final String statusName = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio39307.this.stopRefreshSpinner();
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

    /**
     * Updates the bar from service broadcasts, ignoring all of them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio39307.this.isCurrentPlaylistPlaying()) {
                if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE must name an AudioService.PlaybackState; a missing extra makes valueOf
                    // throw NullPointerException.
                    final String state = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause and a zeroed bar with the new title before
                        // playback starts.
                        case Preparing:
                            if (Audio39307.this.audioService != null) {
                                Audio39307.this.setTrackTitle(Audio39307.this.audioService.getNowPlayingText());
                            }
                            Audio39307.this.setPlayPauseVisibility(true);
                            Audio39307.this.stopTitleBlink();
                            if (Audio39307.this.seekBar != null) {
                                Audio39307.this.seekBar.setProgress(0);
                            }
                            Audio39307.this.setCurrentTimeText("0:00");
                            break;
                        // Playing redraws everything, which also restarts the progress loop.
                        case Playing:
                            Audio39307.this.updatePlayerControls();
                            Audio39307.this.setPlayPauseVisibility(true);
                            Audio39307.this.stopTitleBlink();
                            break;
                        case Paused:
                            Audio39307.this.setPlayPauseVisibility(false);
                            Audio39307.this.startTitleBlink();
                            break;
                        // Stopped zeroes the bar and clears the title unless it already reads the
                        // no-track string.
                        case Stopped:
                            Audio39307.this.resetProgress();
                            Audio39307.this.setPlayPauseVisibility(false);
                            Audio39307.this.stopTitleBlink();
                            if (Audio39307.this.statusText != null && !Audio39307.this.statusText.equals(Audio39307.this.getString(R.string.no_track))) {
                                Audio39307.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows redraw so they show the new state.
                    final RecyclerView.Adapter adapter = Audio39307.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio39307.this.seekBar != null) {
                        // The seek position defaults to 0 when the extra is missing.
                        final int intExtra = intent.getIntExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.SEEK_POSITION", 0);
                        Audio39307.this.seekBar.setProgress(intExtra);
                        Audio39307.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.dalvitix.dev9.englishaudiobiblekjv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string; while the service is stopped, real
                    // text is replaced by a blank unless the title already reads no-track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio39307.this.getString(R.string.no_track);
                    } else if (Audio39307.this.audioService != null && Audio39307.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio39307.this.statusText != null && !Audio39307.this.statusText.equals(Audio39307.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio39307.this.setTrackTitle(nowPlayingText);
                } else if (!"com.dalvitix.dev9.englishaudiobiblekjv.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev9.englishaudiobiblekjv.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.dalvitix.dev9.englishaudiobiblekjv.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio39307.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and the service's
     * playback, off the UI thread, and redraws the list if any record changed. owner must be set
     * before execute, since both phases read it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Set by the creator before execute; read from the background and UI threads.
         */
        Audio39307 owner;

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task never redraws.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Without a cache service nothing is checked and the result is false. With a playback
         * service the loop also updates play states; without one it only reconciles the cached
         * flags. Cancellation ends either loop early.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A record flagged cached loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED record without the flag gains it
                                // if the file exists and otherwise falls back to NONE. Example: a
                                // cached item whose file was deleted is unflagged and the list
                                // redraws.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when auto-download is on; PLAYING or
                                // STREAMING records that are not the service's current item become
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED to
                            // match the service; when the service is stopped its record is left as
                            // is.
                            if (samePlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No playback service: only the cached flag and the DOWNLOADED state are
                    // reconciled, by the same rules as above.
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** Fills the track info of Audio39307 from the retrieved TrackMetadata and shows the track info dialog. */
    static final class TrackInfoMetadataListener implements MetadataListener {

        final Audio39307 owner;
        final AudioItem item;
        TrackInfoMetadataListener(Audio39307 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackMetadata) {

            // Progress dialog 3 is closed first, then the task reference cleared.
            owner.removeDialog(3);

            owner.metadataTask = null;

            owner.trackInfoTitle = this.item.title;
            // Null metadata leaves artist, album and year empty, so those dialog sections are
            // hidden.
            if (trackMetadata != null) {
                owner.trackInfoArtist = trackMetadata.artist;
                owner.trackInfoAlbum = trackMetadata.album;
                owner.trackInfoYear = trackMetadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = this.item.description;
            owner.trackInfoScrollY = 0;
            // showingTrackInfo must be true before showDialog(2), or onPrepareDialog leaves the
            // view unfilled.
            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

    }

    /**
     * Posted when an asset cannot be opened: closes progress dialog 3 and shows the track-info
     * dialog with only the item's title and description.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {

        final Audio39307 owner;
        final AudioItem item;
        TrackInfoFallbackRunnable(Audio39307 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {

            owner.removeDialog(3);

            owner.metadataTask = null;

            // AssetFileDescriptor analysis failed.

            owner.pendingItem = null;

            owner.trackInfoTitle = this.item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = this.item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

        }
    }

    /**
     * Posted when track info is requested with no item: closes progress dialog 3 and shows an
     * unable-to-get-track-info toast.
     */
    static final class TrackInfoToastRunnable implements Runnable {

        final Audio39307 owner;
        TrackInfoToastRunnable(Audio39307 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }
    }
}
